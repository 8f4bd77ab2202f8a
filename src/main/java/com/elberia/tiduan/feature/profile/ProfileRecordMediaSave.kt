package com.elberia.tiduan.feature.profile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.file.saveToTiduanMediaStore
import java.io.File
import java.net.URL
import kotlinx.coroutines.CancellationException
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
                saveToTiduanMediaStore(context, localVideoFile.name, mimeType) { output -> localVideoFile.inputStream().use { it.copyTo(output) } }
            } else {
                media.forEach { item ->
                    val mimeType = resolvedFilesById[item.fileId]?.file?.mimeType ?: "image/jpeg"
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                    saveToTiduanMediaStore(context, listOfNotNull(item.fileId, extension).joinToString("."), mimeType) { output ->
                        URL(item.url).openStream().use { it.copyTo(output) }
                    }
                }
            }
        }
    }.fold(onSuccess = { ProfileRecordMediaSaveResult.Saved }, onFailure = { if (it is CancellationException) throw it; ProfileRecordMediaSaveResult.Failed })
}
