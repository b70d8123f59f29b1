/*
 * Device-side steps for downloads: a permission check, and queuing a file with DownloadManager.
 * Each is an Rx source that does its work only when subscribed.
 */
package com.vallelix.usecase

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

/** From API 29 on, DownloadManager saves into Downloads without WRITE_EXTERNAL_STORAGE, and API 33 never grants it. */
class CheckPermissionsUseCase @Inject constructor(private val context: Context) {
    fun execute(permission: String): Single<Boolean> = Single.fromCallable {
        // && binds before ||. On API 29 or later, WRITE_EXTERNAL_STORAGE answers true at once; any
        // other permission, or any API level below 29, asks the system.
        permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}

/** Hands the file to Android's DownloadManager, which saves it under Downloads. */
class DownloadFileRxUseCase @Inject constructor(private val context: Context) {
    fun execute(url: String, fileName: String, mimeType: String, networkEid: String): Completable = Completable.fromAction {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setMimeType(mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
