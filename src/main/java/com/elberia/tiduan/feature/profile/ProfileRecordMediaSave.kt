package com.elberia.tiduan.feature.profile

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.elberia.tiduan.core.file.BatchResolvedFileView
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Below Android Q writing into the shared gallery needs WRITE_EXTERNAL_STORAGE; from Q on an app
 * adds its own media without a permission.
 */
internal fun profileRecordCanSaveToGallery(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

/**
 * Saves a record's photos, or its video, to the gallery (Pictures/体锻, Movies/体锻): each read from
 * its resolved URL, or a video recorded on this device from its local file. Any failure gives
 * Failed.
 */
internal suspend fun saveProfileRecordMediaToGallery(
    context: Context,
    media: List<ProfileRecordResolvedMedia>,
    resolvedFilesById: Map<String, BatchResolvedFileView>,
    localVideoFile: File? = null,
): ProfileRecordMediaSaveResult {
    if (!profileRecordCanSaveToGallery(context)) return ProfileRecordMediaSaveResult.PermissionDenied
    return runCatching {
        withContext(Dispatchers.IO) {
            if (localVideoFile != null) {
                val mimeType = if (localVideoFile.extension.equals("mov", ignoreCase = true)) "video/quicktime" else "video/mp4"
                insertProfileRecordMedia(context, localVideoFile.name, mimeType) { localVideoFile.inputStream() }
            } else {
                media.forEach { item ->
                    val mimeType = resolvedFilesById[item.fileId]?.file?.mimeType ?: "image/jpeg"
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                    insertProfileRecordMedia(context, listOfNotNull(item.fileId, extension).joinToString("."), mimeType) {
                        URL(item.url).openStream()
                    }
                }
            }
        }
    }.fold(onSuccess = { ProfileRecordMediaSaveResult.Saved }, onFailure = { ProfileRecordMediaSaveResult.Failed })
}

private fun insertProfileRecordMedia(context: Context, displayName: String, mimeType: String, open: () -> InputStream) {
    val isVideo = mimeType.startsWith("video/")
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // The pending flag hides the entry from other apps until the bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES}/体锻")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val uri = resolver.insert(collection, values) ?: throw IOException("Unable to create gallery entry.")
    // A half-written entry is removed before the failure is rethrown.
    try {
        open().use { input ->
            resolver.openOutputStream(uri)?.use { output -> input.copyTo(output) } ?: throw IOException("Unable to open gallery entry.")
        }
    } catch (throwable: Throwable) {
        resolver.delete(uri, null, null)
        throw throwable
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    }
}
