/*
 * Copies a video behind a content Uri into app-private storage and maps stored refs back to files.
 * saveRawVideo runs on the IO dispatcher, picks an extension, creates the directory if needed,
 * streams the bytes, rejects an empty result, and returns the file with a ref relative to
 * filesDir.
 */
package com.elberia.tiduan.core.cache

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TiduanLocalRecordingStore(context: Context) {
    private val appContext = context.applicationContext
    private val filesDir = context.filesDir

    fun videoFileForRawVideoLocalRef(rawVideoLocalRef: String?): File? {
        return tiduanLocalRecordingVideoFile(rawVideoLocalRef, filesDir)
    }

    suspend fun saveRawVideo(
        inputUri: Uri,
        fileName: String?,
        mimeType: String?,
    ): TiduanSavedLocalRecording = withContext(Dispatchers.IO) {
        val extension = tiduanRawVideoExtension(fileName, mimeType)
        // A UUID holds only hex digits and hyphens, so this id passes the resolver's id pattern.
        val recordingId = "record-${UUID.randomUUID()}"
        val rawVideoDirectory = File(filesDir, RawVideoDirectoryName)
        if (!rawVideoDirectory.exists() && !rawVideoDirectory.mkdirs()) {
            throw IOException("Unable to create raw video cache directory.")
        }
        val videoFile = File(rawVideoDirectory, "$recordingId.$extension")
        appContext.contentResolver.openInputStream(inputUri)?.use { input ->
            videoFile.outputStream().use { output ->
                input.copyTo(output)
            }
        } ?: throw IOException("Unable to open raw video.")
        // Deleting the empty copy leaves no zero-byte file behind.
        if (!videoFile.isFile || videoFile.length() <= 0L) {
            videoFile.delete()
            throw IOException("Raw video cache file is empty.")
        }
        TiduanSavedLocalRecording(
            file = videoFile,
            rawVideoLocalRef = "$RawVideoDirectoryName/${videoFile.name}",
        )
    }
}
