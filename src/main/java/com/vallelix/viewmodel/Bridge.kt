/*
 * Lets fragments push activity configuration to their host activity through a view model, and
 * caches a fragment's view binding across view recreation.
 */
package com.vallelix.viewmodel

import android.view.LayoutInflater
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.ActivityConfiguration
import javax.inject.Inject
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** An activity that applies the configuration its fragments hand to [FragmentBridgeViewModel]. */
interface BridgeViewModel

/**
 * Holds only the latest screen id and configuration pair; an observer registered later receives
 * that last pair.
 */
class FragmentBridgeViewModel @Inject constructor() : ViewModel() {
    private val configuration = MutableLiveData<Pair<Int, ActivityConfiguration>>()

    val activityConfiguration: LiveData<Pair<Int, ActivityConfiguration>>
        get() = configuration

    fun updateActivityConfiguration(@IdRes screenId: Int, activityConfiguration: ActivityConfiguration) {
        // Sets the value directly, so it must be called on the main thread; the screen id tells
        // the receiver which screen sent it.
        configuration.value = screenId to activityConfiguration
    }
}

/**
 * A fragment's view binding, inflated on first use and kept while the fragment lives: a view made
 * again after the back stack is the same one, and shows what it showed.
 */
class ViewBindingDelegate<T : Any>(private val inflate: (LayoutInflater) -> T) : ReadOnlyProperty<Fragment, T> {
    private var binding: T? = null

    /**
     * The first read inflates with the fragment's layout inflater, so it must come once the
     * fragment can supply one; later reads return the same binding.
     */
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        binding ?: inflate(thisRef.layoutInflater).also { binding = it }
}
