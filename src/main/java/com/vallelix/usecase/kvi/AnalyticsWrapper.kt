// Plain stand-in for the analytics service: it writes each event to the log and sends nothing.
package com.vallelix.usecase.kvi

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * An event is only its name, and SimpleEvent accepts any name.
 */
sealed class Event(val name: String) {
    class SimpleEvent(name: String) : Event(name)
}

@Singleton
class AnalyticsWrapper @Inject constructor() {
    fun logEvent(event: Event) {
        // Logs the name at info level under TAG and returns.
        Log.i(TAG, event.name)
    }

    companion object {
        const val TAG = "Analytics"
    }
}
