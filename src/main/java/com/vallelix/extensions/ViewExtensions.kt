/*
 * Small view helpers: date and time formats, visibility, inflation, snackbars and image loading
 * from a URL.
 */
package com.vallelix.extensions

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import java.net.URL
import java.util.concurrent.Executors
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

val DATE_FORMATTER_MONTH_DAY_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy")

/**
 * For example 14:05 gives "14:05" in 24-hour mode and "2:05 PM" otherwise, with the period text
 * taken from the default locale.
 */
fun LocalTime.format(is24HourFormat: Boolean): String =
    format(DateTimeFormatter.ofPattern(if (is24HourFormat) "HH:mm" else "h:mm a"))

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * attachToRoot is false: the parent only supplies layout params, and the caller attaches the view.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

fun Activity.makeSnackbar(@StringRes message: Int, length: Int = Snackbar.LENGTH_LONG): Snackbar =
    Snackbar.make(findViewById(android.R.id.content), message, length)

/**
 * A single thread, so loads run one after another in request order.
 */
private val imageLoader = Executors.newSingleThreadExecutor()

/** Loads the image at url off the main thread and shows it cropped to the view. */
fun ImageView.loadNetworkImageWithCropping(url: String?) {
    scaleType = ImageView.ScaleType.CENTER_CROP
    // The tag records the latest request; a load that finishes after the view was given another
    // url is dropped when posted.
    tag = url
    if (url == null) return setImageDrawable(null)
    imageLoader.execute {
        // A failed download or decode yields null, which clears the image.
        val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        post { if (tag == url) setImageBitmap(bitmap) }
    }
}
