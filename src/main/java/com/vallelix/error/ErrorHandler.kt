/*
 * Shows any error as a long snackbar on the activity's content view, with the error message or,
 * when that is null, the exception's class name.
 */
package com.vallelix.error

import android.app.Activity
import com.google.android.material.snackbar.Snackbar
import nl.vallelix.flexjet.R

object ErrorHandler {
    fun handleError(activity: Activity, error: Throwable) {
        val message = activity.getString(R.string.ERROR_GENERIC, error.message ?: error.javaClass.simpleName)
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }
}
