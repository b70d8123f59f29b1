/*
 * Helpers that wire a popup menu to an anchor view and recolour a text input layout.
 */
package com.vallelix.util

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.textfield.TextInputLayout

object UiUtils {
    /** A popup menu that the anchor opens when it is tapped. */
    fun createPopupMenu(activity: Activity, @MenuRes menuRes: Int, anchor: View?, listener: PopupMenu.OnMenuItemClickListener) {
        // With no anchor, nothing is built and no listener is set.
        anchor ?: return
        val popupMenu = PopupMenu(activity, anchor).apply {
            inflate(menuRes)
            setOnMenuItemClickListener(listener)
        }
        // The menu is built once and shown on each tap; this replaces any click listener the
        // anchor already had.
        anchor.setOnClickListener { popupMenu.show() }
    }

    fun updateTextInputLayoutColors(textInputLayout: TextInputLayout, color: Int) {
        // The outline and the focused hint take the colour, while the edit text's own background
        // loses any colour filter.
        textInputLayout.boxStrokeColor = color
        textInputLayout.hintTextColor = ColorStateList.valueOf(color)
        textInputLayout.editText?.background?.clearColorFilter()
    }
}
