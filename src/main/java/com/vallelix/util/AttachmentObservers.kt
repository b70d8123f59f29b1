/*
 * Wraps activity results for attachments and permissions. Each observer is added to a lifecycle
 * and registers its launchers with the activity's result registry on ON_CREATE, so its request
 * methods may only be called after that event; before it, the lateinit launchers throw. Answers
 * come back through PickLiveData fields. PermissionUtil and ImageUtils prepare the camera path:
 * they check or request the camera permission and create the uri the camera writes to.
 */
package com.vallelix.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.io.File

/** Asks for permissions through the activity's result registry and publishes the answers. */
class PermissionObserver(private val registry: ActivityResultRegistry) : LifecycleEventObserver {
    val permissionResult: MutableLiveData<Map<String, Boolean>> = PickLiveData()
    private lateinit var launcher: ActivityResultLauncher<Array<String>>

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // A fixed key lets the registry deliver an answer that arrives after the activity is
            // recreated to the launcher registered again under the same key.
            launcher = registry.register("permissions", source, ActivityResultContracts.RequestMultiplePermissions()) {
                permissionResult.value = it
            }
        }
    }

    fun requestPermissions(vararg permissions: String) = launcher.launch(arrayOf(*permissions))
}

/** requestType is 0 for an image, 1 for a video and 2 for any other file. */
data class AttachmentResult(val requestType: Int, val uri: Uri)

/** Hands each value only to the observers that were there when it came, so a view made again gets no old one. */
class PickLiveData<T> : MutableLiveData<T>() {
    private var picks = 0

    override fun setValue(value: T) {
        picks++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val seen = picks
        // Example: after two values, picks is 2. An observer added then stores 2, skips the
        // current value LiveData replays to it, and receives the third value once picks reaches 3.
        super.observe(owner) { if (picks > seen) observer.onChanged(it) }
    }
}

/** Takes a photo or picks an image, a video or a file, and publishes what was chosen. */
class AttachmentObserver(private val registry: ActivityResultRegistry) : LifecycleEventObserver {
    val attachmentResult: MutableLiveData<AttachmentResult> = PickLiveData()
    private lateinit var captureLauncher: ActivityResultLauncher<Uri>
    private lateinit var pickLauncher: ActivityResultLauncher<String>
    /**
     * Kept because TakePicture reports only whether a photo was taken, not where. A false answer
     * or a null uri publishes nothing.
     */
    private var captureUri: Uri? = null
    /**
     * The type of the last launched pick, used by the callback to tag the picked uri. A cancelled
     * pick returns null and publishes nothing.
     */
    private var pickType = 0

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            captureLauncher = registry.register("attachment_capture", source, ActivityResultContracts.TakePicture()) { taken ->
                captureUri?.takeIf { taken }?.let { attachmentResult.value = AttachmentResult(0, it) }
            }
            pickLauncher = registry.register("attachment_pick", source, ActivityResultContracts.GetContent()) { uri ->
                uri?.let { attachmentResult.value = AttachmentResult(pickType, it) }
            }
        }
    }

    fun captureImage(uri: Uri) {
        captureUri = uri
        captureLauncher.launch(uri)
    }

    fun pickUpImage() = pick(0, "image/*")

    fun pickUpVideo() = pick(1, "video/*")

    fun pickUpFile() = pick(2, "*/*")

    private fun pick(type: Int, mimeType: String) {
        pickType = type
        pickLauncher.launch(mimeType)
    }
}

object PermissionUtil {
    /**
     * A null context counts as not granted.
     */
    fun hasCameraPermission(context: Context?): Boolean = context != null &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** True when the camera may be used now; otherwise asks for it and answers false. */
    fun ensureCameraPermission(activity: Activity, permissionObserver: PermissionObserver): Boolean =
        hasCameraPermission(activity).also { if (!it) permissionObserver.requestPermissions(Manifest.permission.CAMERA) }
}

object ImageUtils {
    /** A new file for the camera to write, shared through the app's FileProvider. */
    fun getCaptureImageUri(context: Context): Uri {
        // mkdirs leaves an existing folder as it is, and the millisecond time keeps file names
        // apart between captures.
        val file = File(File(context.cacheDir, "captures").apply { mkdirs() }, "capture_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // declares a path that covers the file.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
