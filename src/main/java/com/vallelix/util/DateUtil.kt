/*
 * Formats a millisecond timestamp as text relative to the current time, with minutes as the finest
 * unit.
 */
package com.vallelix.util

import android.text.format.DateUtils
import javax.inject.Inject

class DateUtil @Inject constructor() {
    fun timeSince(time: Long): String =
        DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}
