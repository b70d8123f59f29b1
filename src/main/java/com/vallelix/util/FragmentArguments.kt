/*
 * Keeps fragment properties in the fragment's arguments bundle, keyed by property name, so they
 * come back whenever the arguments do.
 */
package com.vallelix.util

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A fragment property kept in its arguments under the property's name. */
fun <T> argument(): ReadWriteProperty<Fragment, T> = object : ReadWriteProperty<Fragment, T> {
    // Throws when the fragment has no arguments; the cast is unchecked, so T must match the type
    // that was stored.
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T = thisRef.requireArguments().get(property.name) as T

    // The first write creates and attaches the bundle; bundleOf throws for a value type a bundle
    // cannot hold.
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        (thisRef.arguments ?: Bundle().also { thisRef.arguments = it }).putAll(bundleOf(property.name to value))
    }
}
