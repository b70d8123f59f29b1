/*
 * Builds the task screens' labels from string resources through the injected context, filling each
 * format with the given values.
 */
package com.vallelix.usecase

import android.content.Context
import javax.inject.Inject
import nl.vallelix.flexjet.R

class StringProvider @Inject constructor(private val context: Context) {
    /**
     * Read again on every access.
     */
    val createdByMeLabel: String
        get() = context.getString(R.string.TASK_CREATED_BY_ME)

    fun getCreatedByLabel(name: String): String = context.getString(R.string.TASK_CREATED_BY, name)

    fun getTaskUserYouLabel(name: String): String = context.getString(R.string.TASK_USER_YOU, name)

    fun getTaskRecipientGroupLabel(name: String): String = context.getString(R.string.TASK_RECIPIENT_GROUP, name)

    /**
     * Example: (2, 5) fills the format's first argument with 2 and its second with 5.
     */
    fun getTaskCompletedByMultipleLabel(numCompleted: Int, numAssignees: Int): String =
        context.getString(R.string.TASK_COMPLETED_BY_MULTIPLE, numCompleted, numAssignees)
}

/** Glyphs of the icon font that TypefaceUtils.getTypefaceAwesome loads. */
class IconStringProvider @Inject constructor() {
    /**
     * Returns a fixed glyph of that font, not readable text.
     */
    fun getUsers(): String = "\uf0c0"
}
