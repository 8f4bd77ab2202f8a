/*
 * Resolves raw-video refs to files under filesDir and picks extensions for new recordings. A ref
 * must be non-empty after trimming, carry the directory prefix and a mov or mp4 suffix in any
 * case, and have an id of only letters, digits, underscores and hyphens, so slashes or dots cannot
 * escape the directory.
 */
@file:JvmName("TiduanLocalRecordingStoreKt")

package com.elberia.tiduan.core.cache

import java.io.File

const val RawVideoDirectoryName = "TiduanRecordings"

val RawVideoFileExtensions = setOf("mov", "mp4")
private val RecordingIdPattern = Regex("[A-Za-z0-9_-]+")

private fun hasRawVideoExtension(name: String): Boolean =
    RawVideoFileExtensions.any { extension -> name.endsWith(".$extension", ignoreCase = true) }

// Only refs of the form "TiduanRecordings/<id>.<ext>" with a safe id resolve to a file.
fun tiduanLocalRecordingVideoFile(rawVideoLocalRef: String?, filesDir: File): File? {
    val normalizedRef = rawVideoLocalRef?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val relative = normalizedRef.takeIf { ref ->
            ref.startsWith("$RawVideoDirectoryName/") && hasRawVideoExtension(ref)
        }
        ?.removePrefix("$RawVideoDirectoryName/")
        ?: return null
    val extension = relative.substringAfterLast('.', "")
    // For "TiduanRecordings/a.MP4", relative is "a.MP4", extension "MP4" and id "a"; the extension
    // keeps its case.
    val recordingId = relative.removeSuffix(".$extension")
    if (!RecordingIdPattern.matches(recordingId)) {
        return null
    }
    return File(File(filesDir, RawVideoDirectoryName), "$recordingId.$extension")
}

fun tiduanExistingLocalRecordingVideoFile(rawVideoLocalRef: String?, filesDir: File): File? =
    tiduanLocalRecordingVideoFile(rawVideoLocalRef, filesDir)?.takeIf { it.isFile }

internal fun tiduanRawVideoExtension(fileName: String?, mimeType: String?): String {
    // A known extension in the file name wins, matched case-insensitively; otherwise a quicktime
    // MIME type gives mov and anything else, null included, gives mp4.
    return fileName
        ?.substringAfterLast('.', "")
        ?.lowercase()
        ?.takeIf { it in RawVideoFileExtensions }
        ?: when (mimeType?.lowercase()) {
            "video/quicktime" -> "mov"
            else -> "mp4"
        }
}
