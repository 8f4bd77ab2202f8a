/*
 * Tests the cache manager over a temporary root holding a recordings folder and a covers folder.
 * Each file gets a modification time set back from a fixed now, so every age is exact against the
 * retention cutoff. summary() adds up bytes per folder. deleteExpiredRawVideos removes files by
 * age and reports the bytes and the file count it deleted.
 */
package com.elberia.tiduan.core.cache

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class TiduanCacheManagerTest {
    private val root = Files.createTempDirectory("tiduan-cache").toFile()
    private val recordings = File(root, "TiduanRecordings").apply { mkdirs() }
    private val covers = File(root, "covers").apply { mkdirs() }
    private val manager = TiduanCacheManager(recordings, covers)
    /**
     * A now of day 100 after the epoch keeps even the 90-day-old file at a positive timestamp.
     */
    private val now = TimeUnit.DAYS.toMillis(100)

    private fun file(name: String, bytes: Int, ageDays: Long, dir: File = recordings) =
        File(dir, name).apply {
            writeBytes(ByteArray(bytes))
            setLastModified(now - TimeUnit.DAYS.toMillis(ageDays))
        }

    @Test
    fun expiryDeletesOldVideosWithTheirCoversAndEveryTimerRecording() {
        file("old.mp4", 10, ageDays = 8)
        file("old-cover.jpg", 2, ageDays = 0)
        file("fresh.MOV", 20, ageDays = 6)
        file("fresh-cover.jpg", 3, ageDays = 8)
        file("take-timer.mov", 5, ageDays = 0)
        file("notes.txt", 7, ageDays = 90)
        file("c.png", 4, ageDays = 0, dir = covers)

        // 40 = 10 + 2 + 20 + 3 + 5 from the video and cover files; the 7 bytes of notes.txt are
        // not counted. The 4 comes from the covers folder.
        assertEquals(TiduanCacheSummary(rawVideoBytes = 40, coverImageBytes = 4), manager.summary())

        val result = manager.deleteExpiredRawVideos(retentionDays = 7, nowMillis = now)

        // 17 bytes in 3 files: old.mp4 (10, 8 days old), old-cover.jpg (2, new but removed with
        // its video) and take-timer.mov (5, new). fresh-cover.jpg is 8 days old but stays, because
        // its video fresh.MOV is only 6 days old.
        assertEquals(TiduanRawVideoCleanupResult(17, 3), result)
        assertEquals(setOf("fresh.MOV", "fresh-cover.jpg", "notes.txt"), recordings.list()!!.toSet())
    }

    @Test
    fun unsupportedRetentionFallsBackToThirtyDays() {
        file("a.mp4", 1, ageDays = 20)
        file("b.mp4", 1, ageDays = 31)

        // 10 days is not an accepted retention, so 30 days applies: the 20-day file stays and the
        // 31-day file goes.
        manager.deleteExpiredRawVideos(retentionDays = 10, nowMillis = now)

        assertEquals(setOf("a.mp4"), recordings.list()!!.toSet())
    }
}
