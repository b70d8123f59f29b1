package com.vallelix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.vallelix.ui.activities.MainActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import nl.vallelix.flexjet.R

/** Starts the app as Android would and drives it through its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestCase {
    val app: VallelixApplication
        get() = RuntimeEnvironment.getApplication() as VallelixApplication
    val server
        get() = app.component.stubServer()
    lateinit var activity: MainActivity

    fun start(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while the app's background work finishes, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(10)
        }
        throw AssertionError("Condition not met")
    }

    val currentFragment: Fragment
        get() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun shown(text: String, root: View = activity.window.decorView): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    fun click(text: String, root: View = activity.window.decorView) {
        waitUntil { shown(text, root) != null }
        val view = shown(text, root)!!
        generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    fun dialogRoot(activity: FragmentActivity = this.activity): View = activity.supportFragmentManager.fragments
        .flatMap { listOf(it) + it.childFragmentManager.fragments.flatMap { c -> listOf(c) + c.childFragmentManager.fragments } }
        .filterIsInstance<androidx.fragment.app.DialogFragment>().last().dialog!!.window!!.decorView
}
