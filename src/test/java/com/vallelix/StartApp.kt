/*
 * Renders the start screen to a PNG file for a visual check. A task given by another user is
 * created first, so the list has a row to show. Native graphics mode makes view.draw produce real
 * pixels.
 */
package com.vallelix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.vallelix.module.data.model.domain.HasTaskModel
import com.vallelix.ui.activities.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app as Android would, with a task another user gave, and writes what it shows to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = (RuntimeEnvironment.getApplication() as VallelixApplication).component.stubServer()
        server.createTaskAs("user-2", "user-1", "Restock the fridge", HasTaskModel.Type.INDIVIDUAL)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs a fixed 100 rounds of idling plus a 10 ms sleep, about one second, with no check.
        // The picture shows whatever has loaded by then.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the test's working directory, and PNG quality 100 is ignored
        // because PNG is lossless.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
