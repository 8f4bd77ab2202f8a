/*
 * Covers the local recording store against Robolectric's application context. saveRawVideo copies
 * a picked Uri into a TiduanRecordings folder under filesDir and returns the file together with a
 * relative ref. tiduanLocalRecordingVideoFile turns such a ref back into a file and refuses any
 * ref that would leave that folder. tiduanRawVideoExtension chooses the extension of the saved
 * copy.
 */
package com.elberia.tiduan.core.cache

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TiduanLocalRecordingStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = TiduanLocalRecordingStore(context)

    @Test
    fun savedRecordingGetsARefThatResolvesBackToItsFile() = runBlocking {
        val source = File(context.cacheDir, "picked.MOV").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // The name says .MOV and the mime type says mp4. The ref ends in a lower-case mov, so the
        // name's extension wins and is lower-cased. The saved file is named record- plus a
        // hex-and-dash id, not the picked name.
        val saved = store.saveRawVideo(Uri.fromFile(source), fileName = "picked.MOV", mimeType = "video/mp4")

        assertTrue(saved.rawVideoLocalRef.matches(Regex("TiduanRecordings/record-[0-9a-f-]+\\.mov")))
        // The copy goes to filesDir, not to the cacheDir the source came from.
        assertEquals(File(context.filesDir, "TiduanRecordings"), saved.file.parentFile)
        assertEquals(saved.file, store.videoFileForRawVideoLocalRef(saved.rawVideoLocalRef))
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.file.readBytes())
    }

    @Test
    fun emptySourceIsRefusedAndLeavesNoFile() {
        val source = File(context.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }

        // runBlocking sits inside runCatching, so the exception thrown from the suspend call is
        // captured and can be inspected.
        val failure = runCatching {
            runBlocking { store.saveRawVideo(Uri.fromFile(source), fileName = null, mimeType = null) }
        }.exceptionOrNull()

        assertTrue(failure is IOException)
        // orEmpty also covers the case where the folder was never created, because listFiles then
        // returns null.
        assertTrue(File(context.filesDir, "TiduanRecordings").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun onlySingleSegmentRefsInTheRecordingDirectoryResolve() {
        // The path does not have to exist; resolution works on the ref string and the given
        // directory.
        val filesDir = File("/data/app-files")
        // Surrounding spaces are trimmed, and an upper-case MOV is accepted.
        assertEquals(
            File(filesDir, "TiduanRecordings/record-1.MOV"),
            tiduanLocalRecordingVideoFile(" TiduanRecordings/record-1.MOV ", filesDir),
        )
        // Refused in turn: null, blank, a parent step, a nested folder, a second dot in the name,
        // another folder, an extension other than mp4 or mov, and a leading slash.
        listOf(
            null,
            " ",
            "TiduanRecordings/../secret.mp4",
            "TiduanRecordings/a/b.mov",
            "TiduanRecordings/x.y.mp4",
            "Other/record-1.mp4",
            "TiduanRecordings/record-1.avi",
            "/TiduanRecordings/record-1.mp4",
        ).forEach { ref ->
            assertNull(ref, tiduanLocalRecordingVideoFile(ref, filesDir))
        }
    }

    @Test
    fun extensionComesFromTheNameThenTheMimeType() {
        // The name's extension wins over the mime type. When the name's extension is unsupported,
        // a QuickTime mime type gives mov, matched regardless of case; when neither helps, the
        // result falls back to mp4.
        assertEquals("mov", tiduanRawVideoExtension("clip.MOV", "video/mp4"))
        assertEquals("mov", tiduanRawVideoExtension("clip.avi", "video/QuickTime"))
        assertEquals("mp4", tiduanRawVideoExtension(null, "video/webm"))
    }
}
