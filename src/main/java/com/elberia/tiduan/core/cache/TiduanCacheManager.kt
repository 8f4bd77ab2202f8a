/*
 * Measures and prunes local caches of recorded videos and their cover images. summary totals the
 * visible top-level recording files plus every file nested under the cover-image directories. Both
 * cleanup paths first remove "-timer.mov" files and then delete raw videos matching a predicate
 * together with each video's sibling "-cover.jpg", merging freed bytes and file counts into one
 * result. Only files whose extension is in RawVideoFileExtensions or whose name ends in
 * -cover.jpg, compared case-insensitively, are ever listed or deleted.
 */
package com.elberia.tiduan.core.cache

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TiduanCacheManager(
    private val rawVideoDirectory: File,
    private val coverImageDirectories: List<File>,
) {
    constructor(rawVideoDirectory: File, coverImageDirectory: File) : this(
        rawVideoDirectory = rawVideoDirectory,
        coverImageDirectories = listOf(coverImageDirectory),
    )

    /**
     * Recordings live under filesDir, while cover sizes are summed across both the cover cache and
     * the Coil disk cache directory under cacheDir.
     */
    @Inject constructor(
        @ApplicationContext context: Context,
    ) : this(
        rawVideoDirectory = File(context.filesDir, "TiduanRecordings"),
        coverImageDirectories = listOf(
            tiduanCoverImageCacheDirectory(context),
            tiduanLegacyCoilDiskCacheDirectory(context),
        ),
    )

    fun summary(): TiduanCacheSummary {
        // rawVideoBytes also includes -cover.jpg files in the recording directory, because
        // recordingCacheFiles admits them.
        return TiduanCacheSummary(
            rawVideoBytes = recordingCacheFiles(rawVideoDirectory).sumOf { it.length() },
            coverImageBytes = distinctDirectories(coverImageDirectories).sumOf(::directorySizeBytes),
        )
    }

    fun deleteExpiredRawVideos(
        retentionDays: Int,
        nowMillis: Long = System.currentTimeMillis(),
    ): TiduanRawVideoCleanupResult {
        val normalizedRetentionDays = TiduanCachePreferences.normalizedRawVideoRetentionDays(retentionDays)
        // For 7 days and nowMillis 1_000_000_000_000 the deadline is 999_395_200_000; only files
        // modified strictly before it go, and an unsupported value such as 10 falls back to 30
        // days.
        val deadline = nowMillis - TimeUnit.DAYS.toMillis(normalizedRetentionDays.toLong())
        // Timer files are removed regardless of age, before the age-based pass.
        return deleteTransientRecordingFiles(rawVideoDirectory).adding(
            deleteRawVideos(rawVideoDirectory) { file ->
                file.lastModified() < deadline
            },
        )
    }

    fun deleteAllRawVideos(): TiduanRawVideoCleanupResult {
        // Covers are removed only alongside a matching video, so a -cover.jpg without its video
        // survives.
        return deleteTransientRecordingFiles(rawVideoDirectory).adding(deleteRawVideos(rawVideoDirectory) { true })
    }

    private fun directorySizeBytes(directory: File): Long {
        if (!directory.exists()) return 0L
        return directory.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    private fun recordingCacheFiles(directory: File): List<File> {
        if (!directory.exists()) return emptyList()
        // listFiles yields null if the directory cannot be read, which becomes an empty list;
        // subdirectories are skipped, not descended.
        return directory.listFiles()
            ?.filter { file -> file.isFile && !file.isHidden && isRecordingCacheFile(file) }
            .orEmpty()
    }

    private fun deleteTransientRecordingFiles(directory: File): TiduanRawVideoCleanupResult {
        // Only files already admitted by recordingCacheFiles qualify, so a timer file is caught
        // only when its extension counts as a raw video extension; this suffix match is
        // case-sensitive.
        return deleteMatchingFiles(directory) { file -> file.name.endsWith("-timer.mov") }
    }

    // Deletes the matching raw videos together with their generated cover images.
    private fun deleteRawVideos(
        directory: File,
        predicate: (File) -> Boolean,
    ): TiduanRawVideoCleanupResult {
        val cacheFiles = recordingCacheFiles(directory)
        val rawVideoFiles = cacheFiles
            .filter { file -> file.extension.lowercase(Locale.ROOT) in RawVideoFileExtensions && predicate(file) }
        var freedBytes = 0L
        var deletedFileCount = 0
        rawVideoFiles.forEach { rawVideo ->
            val filesToDelete = listOf(
                rawVideo,
                File(rawVideo.parentFile, "${rawVideo.nameWithoutExtension}-cover.jpg"),
            )
            filesToDelete.forEach { file ->
                if (file in cacheFiles && file.exists()) {
                    // Length is read before deleting; a failed delete is neither counted nor added
                    // to freedBytes.
                    val length = file.length()
                    if (file.delete()) {
                        freedBytes += length
                        deletedFileCount++
                    }
                }
            }
        }
        return TiduanRawVideoCleanupResult(freedBytes, deletedFileCount)
    }

    private fun deleteMatchingFiles(
        directory: File,
        predicate: (File) -> Boolean,
    ): TiduanRawVideoCleanupResult {
        val files = recordingCacheFiles(directory).filter(predicate)
        var freedBytes = 0L
        var deletedFileCount = 0
        files.forEach { file ->
            val length = file.length()
            if (file.delete()) {
                freedBytes += length
                deletedFileCount++
            }
        }
        return TiduanRawVideoCleanupResult(freedBytes, deletedFileCount)
    }

    private fun isRecordingCacheFile(file: File): Boolean {
        val lowerName = file.name.lowercase(Locale.ROOT)
        val extension = file.extension.lowercase(Locale.ROOT)
        return extension in RawVideoFileExtensions || lowerName.endsWith("-cover.jpg")
    }

    private fun distinctDirectories(directories: List<File>): List<File> {
        // Paths are made absolute first, so one directory given twice is summed once.
        return directories.distinctBy { it.absoluteFile.path }
    }
}

const val TiduanCoverImageCacheDirectoryName = "TiduanCoverImages"
const val TiduanLegacyCoilDiskCacheDirectoryName = "coil3_disk_cache"

fun tiduanCoverImageCacheDirectory(context: Context): File {
    return File(context.cacheDir, TiduanCoverImageCacheDirectoryName)
}

fun tiduanLegacyCoilDiskCacheDirectory(context: Context): File {
    return File(context.cacheDir, TiduanLegacyCoilDiskCacheDirectoryName)
}
