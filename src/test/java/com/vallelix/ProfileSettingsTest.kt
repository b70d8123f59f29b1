/*
 * Checks the profile name screen. It opens from the settings menu item and shows the stored names.
 * An unsaved edit survives recreation, each field is checked when focus leaves it, and saved
 * values come back trimmed. openProfile waits until the first name field holds text, so the names
 * have loaded before any assertion.
 */
package com.vallelix

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.ui.fragments.settings.profile.ProfileNameSettingsFragment
import com.vallelix.ui.fragments.tasks.TasksFragment
import nl.vallelix.flexjet.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileSettingsTest : AppTestCase() {
    private val firstName get() = activity.findViewById<TextInputLayout>(R.id.firstNameTextInputLayout)
    private val familyName get() = activity.findViewById<TextInputLayout>(R.id.familyNameTextInputLayout)

    private fun openProfile() {
        shadowOf(activity).clickMenuItem(R.id.profileSettings)
        waitUntil { currentFragment is ProfileNameSettingsFragment && firstName.editText!!.text.isNotEmpty() }
    }

    @Test
    fun namesAreShownRequiredAndSaved() {
        start()
        openProfile()
        assertEquals("Profile", activity.supportActionBar!!.title)
        assertEquals(listOf("Anna", "de Vries"), listOf(firstName, familyName).map { it.editText!!.text.toString() })
        firstName.editText!!.setText("Joost")
        // The typed first name must survive rebuilding the activity, though nothing has been saved
        // yet.
        recreate()
        assertEquals("Joost", firstName.editText!!.text.toString())
        firstName.editText!!.requestFocus()
        firstName.editText!!.setText("")
        // The error appears only once focus moves away from the emptied field.
        familyName.editText!!.requestFocus()
        assertEquals("First name is required", firstName.error)
        firstName.editText!!.setText("Ann")
        assertEquals(null, firstName.error)
        // A field holding only spaces counts as empty.
        familyName.editText!!.setText(" ")
        firstName.editText!!.requestFocus()
        assertEquals("Family name is required", familyName.error)
        familyName.editText!!.setText("  Smit ")
        activity.findViewById<View>(R.id.saveButton).performClick()
        waitUntil { currentFragment is TasksFragment }
        openProfile()
        // The leading and trailing spaces typed around the family name are gone after saving.
        assertEquals(listOf("Ann", "Smit"), listOf(firstName, familyName).map { it.editText!!.text.toString() })
    }
}
