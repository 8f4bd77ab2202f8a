/*
 * Prepares recorded media and score values for upload and display. Videos become a Media3
 * Composition that either passes the whole file through or keeps clipped head and tail ranges.
 * Photos and video cover frames become size-capped JPEG bytes: the code decodes the image or grabs
 * a frame, shrinks it with tiduanScaledToFit, may draw a timer and count overlay on a cover, then
 * steps JPEG quality down until the bytes fit. Score helpers convert between typed text,
 * milliseconds, five-digit wheels and display strings, keyed by a unit code that
 * tiduanIsTimeResultUnit sorts into time or number.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import com.elberia.tiduan.core.recognition.jumprope.formatTiduanJumpRopeTimerMilliseconds
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The upload duration cap is given twice, in milliseconds and in seconds; both are five minutes,
 * so a change to one needs the same change to the other.
 */
internal const val TiduanMaxCloudVideoUploadDurationMs = 300_000L
internal const val TiduanMaxCloudVideoUploadDurationSeconds = 300
internal const val TiduanMaxNoteLength = 200
internal const val TiduanMaxPhotoCount = 9
internal const val TiduanMp4MimeType = "video/mp4"
/**
 * 2,097,152 bytes is 2 MiB; both JPEG paths compare their compressed output against this limit.
 */
internal const val TiduanRecordPhotoMaxBytes = 2_097_152
internal const val TiduanRecordPhotoMaxDimension = 1600
/**
 * 125,829,120 bytes is 120 MiB.
 */
internal const val TiduanRecordVideoMaxBytes = 125_829_120
internal const val TiduanRecordVideoOutputHeight = 720
internal const val TiduanVideoUploadSourceHeadTailClip = "head_tail_clip"
internal const val TiduanVideoUploadSourceOriginal = "original"

/**
 * The original option reads the whole URI as one item. Otherwise each range from
 * tiduanVideoUploadClipRanges becomes its own clipped MediaItem over the same URI, so a clipped
 * upload holds at most two segments played back to back. videoEffects apply to the whole
 * composition, and the audio effect list is empty.
 */
internal fun tiduanVideoUploadComposition(
    inputUri: Uri,
    rawDurationMs: Long,
    uploadOption: TiduanVideoUploadDurationOption,
    videoEffects: List<Effect>
): Composition {
    val mediaItems = if (uploadOption.isOriginal) {
        listOf(MediaItem.fromUri(inputUri))
    } else {
        tiduanVideoUploadClipRanges(
            targetDurationMs = uploadOption.targetDurationMs,
            rawDurationMs = rawDurationMs
        ).map { range ->
            MediaItem.Builder()
                .setUri(inputUri)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(range.startMs)
                        .setEndPositionMs(range.endMs)
                        .build()
                )
                .build()
        }
    }
    // Each edited item contributes both its audio and its video track to the single sequence.
    val editedSequence = EditedMediaItemSequence.withAudioAndVideoFrom(
        mediaItems.map { mediaItem ->
            EditedMediaItem.Builder(mediaItem).build()
        }
    )
    return Composition.Builder(editedSequence)
        .setEffects(Effects(emptyList(), videoEffects))
        .build()
}

// Keeps the head and the tail of the video, splitting the target duration between them.
internal fun tiduanVideoUploadClipRanges(
    targetDurationMs: Long,
    rawDurationMs: Long
): List<TiduanVideoUploadClipRange> {
    // A negative raw duration becomes zero, and the target is clamped to the raw length, so the
    // two parts together never exceed the video.
    val safeRawDurationMs = rawDurationMs.coerceAtLeast(0L)
    val safeTargetDurationMs = targetDurationMs.coerceIn(0L, safeRawDurationMs)
    // For an odd target the spare millisecond goes to the tail: 60,001 splits into 30,000 at the
    // head and 30,001 at the tail.
    val firstDurationMs = safeTargetDurationMs / 2L
    val lastDurationMs = safeTargetDurationMs - firstDurationMs
    // Example: target 60,000 and raw 200,000 give 0 to 30,000 and 170,000 to 200,000. When the
    // target reaches the raw length, the two ranges meet at the midpoint and cover the whole
    // video. A zero target yields an empty list because both ranges are filtered out.
    return listOf(
        TiduanVideoUploadClipRange(
            startMs = 0L,
            endMs = firstDurationMs
        ),
        TiduanVideoUploadClipRange(
            startMs = (safeRawDurationMs - lastDurationMs).coerceAtLeast(0L),
            endMs = safeRawDurationMs
        )
    ).filter { it.endMs > it.startMs }
}

internal suspend fun makeTiduanRecordJPEGData(
    context: Context,
    uri: Uri
): ByteArray = withContext(Dispatchers.IO) {
    // Either a null stream or a failed decode ends in InvalidImage.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input)
    } ?: throw TiduanRecordMediaPreparationError.InvalidImage
    val scaledBitmap = bitmap.tiduanScaledToFit(TiduanRecordPhotoMaxDimension)
    // Quality tries 88, 80, 72, 64 and then 56. After the pass at 56 it drops to 48, which stops
    // the loop, so there are at most five compressions.
    var quality = 88
    var bytes: ByteArray
    do {
        ByteArrayOutputStream().use { output ->
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            bytes = output.toByteArray()
        }
        quality -= 8
    } while (bytes.size > TiduanRecordPhotoMaxBytes && quality >= 56)
    when {
        bytes.isEmpty() -> throw TiduanRecordMediaPreparationError.InvalidImage
        // Output that is still over the limit after the last quality step is rejected rather than
        // sent.
        bytes.size > TiduanRecordPhotoMaxBytes -> throw TiduanRecordMediaPreparationError.ImageTooLarge
        else -> bytes
    }
}

internal suspend fun makeTiduanVideoCoverJPEGData(
    context: Context,
    uri: Uri,
    frameTimeMs: Long,
    recognitionDraft: TiduanRecognitionResultDraft? = null
): ByteArray = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    val frame = try {
        retriever.setDataSource(context, uri)
        // The frame time is given in milliseconds but this call takes microseconds, hence the
        // factor of 1,000. Negative times become zero. OPTION_CLOSEST asks for the exact nearest
        // frame. If that returns null, the call without a time lets the retriever pick any frame,
        // and only a second null raises InvalidVideo.
        retriever.getFrameAtTime(
            frameTimeMs.coerceAtLeast(0L) * 1_000L,
            MediaMetadataRetriever.OPTION_CLOSEST
        ) ?: retriever.getFrameAtTime()
        ?: throw TiduanRecordMediaPreparationError.InvalidVideo
    } finally {
        // Release runs in finally, so the retriever is freed even when setDataSource or frame
        // extraction throws.
        retriever.release()
    }
    // Scaling happens before the overlay, so overlay sizes are computed from the scaled
    // dimensions. The overlay receives the uncoerced frameTimeMs.
    val scaledBitmap = frame
        .tiduanScaledToFit(TiduanRecordPhotoMaxDimension)
        .tiduanWithJumpRopeOverlay(
            recognitionDraft = recognitionDraft,
            frameTimeMs = frameTimeMs
        )
    // Uses the same five-step quality ladder and size check as the photo path.
    var quality = 88
    var bytes: ByteArray
    do {
        ByteArrayOutputStream().use { output ->
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            bytes = output.toByteArray()
        }
        quality -= 8
    } while (bytes.size > TiduanRecordPhotoMaxBytes && quality >= 56)
    when {
        bytes.isEmpty() -> throw TiduanRecordMediaPreparationError.InvalidImage
        bytes.size > TiduanRecordPhotoMaxBytes -> throw TiduanRecordMediaPreparationError.ImageTooLarge
        else -> bytes
    }
}

/**
 * Keeps the aspect ratio and makes the longer side equal maxDimension. For example, 4000x3000 with
 * 1600 gives a ratio of 0.4 and a 1600x1200 result. When no scaling is needed it returns the
 * receiver itself, not a copy.
 */
internal fun Bitmap.tiduanScaledToFit(maxDimension: Int): Bitmap {
    val largestDimension = maxOf(width, height)
    if (largestDimension <= maxDimension || largestDimension <= 0) return this
    val ratio = maxDimension.toFloat() / largestDimension.toFloat()
    // coerceAtLeast(1) stops a very thin side from rounding to zero: 4000x1 would otherwise become
    // 1600x0.
    val newWidth = (width * ratio).roundToInt().coerceAtLeast(1)
    val newHeight = (height * ratio).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(this, newWidth, newHeight, true)
}

internal suspend fun tiduanVideoDurationMs(
    context: Context,
    uri: Uri
): Long = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, uri)
        // A missing or non-numeric duration entry, like any thrown error below, yields 0, so
        // callers cannot tell a failure from a zero-length video.
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Throwable) {
        0L
    } finally {
        retriever.release()
    }
}

internal fun Bitmap.tiduanWithLogoOverlay(): Bitmap {
    // Draws onto a mutable ARGB_8888 copy, so the receiver bitmap is left unchanged.
    val result = copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(result)
    val logoBitmap = tiduanLogoBitmap()
    // The same margin is used for both the x and y offset: 2.5% of the width, but at least 16
    // pixels.
    val left = (width * 0.025f).coerceAtLeast(16f)
    // The cap at the logo's own width is applied before the 120 floor. A 1600-wide frame gives
    // 448, capped to 220. A 300-wide frame gives 84, raised to 120, which upscales the logo.
    val targetWidth = (width * 0.28f).coerceAtMost(logoBitmap.width.toFloat()).coerceAtLeast(120f)
    val targetHeight = targetWidth / logoBitmap.width * logoBitmap.height
    canvas.drawBitmap(
        logoBitmap,
        null,
        RectF(left, left, left + targetWidth, left + targetHeight),
        Paint(Paint.ANTI_ALIAS_FLAG)
    )
    return result
}

/**
 * Without a draft the receiver is returned as is, with no copy made.
 */
internal fun Bitmap.tiduanWithJumpRopeOverlay(
    recognitionDraft: TiduanRecognitionResultDraft?,
    frameTimeMs: Long
): Bitmap {
    val draft = recognitionDraft ?: return this
    val result = copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(result)
    // Elapsed time is counted from timerVisibleStartMs and clamped to the exercise length. For
    // example, frame 5,000 with start 2,000 gives 3,000.
    val elapsedMs = (frameTimeMs - draft.timerVisibleStartMs)
        .coerceAtLeast(0L)
        .coerceAtMost(draft.exerciseDurationMs)
        .toDouble()
    // Takes the last event in list order whose time is at or before elapsed, so the list must be
    // sorted by elapsedMs. The tiny tolerance absorbs floating-point error, and with no matching
    // event the count is 0.
    val count = draft.jumpRopeCountBurnInEvents
        .lastOrNull { event -> event.elapsedMs <= elapsedMs + 0.000001 }
        ?.count ?: 0
    val timerText = formatTiduanJumpRopeTimerMilliseconds(elapsedMs)
    // Sizes scale from a 390-pixel reference on the shorter side. For a 720 side, the timer height
    // is 36 × 720 / 390 ≈ 66.5, inside 34 to 86, and the padding is about 22.2.
    val scale = minOf(width, height).coerceAtLeast(1).toFloat()
    val timerHeight = (36f * scale / 390f).coerceIn(34f, 86f)
    val pillPadding = timerHeight / 3f
    val timerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = timerHeight * 0.42f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    // The pill is at least 92/36 of its height wide, about 170 here, and grows when the text plus
    // padding is wider.
    val timerWidth = maxOf(
        timerHeight * 92f / 36f,
        timerPaint.measureText(timerText) + pillPadding * 2f
    )
    val timerLeft = (width - timerWidth) / 2f
    // The pill is centered horizontally and sits one padding above the bottom edge.
    val timerTop = height - pillPadding - timerHeight
    val timerRect = RectF(
        timerLeft,
        timerTop,
        timerLeft + timerWidth,
        timerTop + timerHeight
    )
    // A corner radius of half the height gives fully round ends.
    canvas.drawRoundRect(
        timerRect,
        timerHeight / 2f,
        timerHeight / 2f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.rgb(255, 126, 20)
        }
    )
    canvas.drawText(
        timerText,
        timerRect.centerX(),
        timerRect.centerY() - timerPaint.centerBaselineOffset(),
        timerPaint
    )
    // For a 720 side, 52 × 720 / 390 ≈ 96 is clamped to 92. The gap becomes max(8, 16.56), and the
    // drawn text size is 72% of 92.
    val countFontSize = (52f * scale / 390f).coerceIn(38f, 92f)
    val countGap = maxOf(8f, countFontSize * 0.18f)
    val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = countFontSize * 0.72f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    // The count label's vertical center sits half a font size above the gap over the pill.
    // Negative counts are shown as zero.
    canvas.drawText(
        "${count.coerceAtLeast(0)} 个",
        width / 2f,
        timerTop - countGap - countFontSize / 2f - countPaint.centerBaselineOffset(),
        countPaint
    )
    return result
}

/**
 * Ascent is negative and descent positive, so half their sum is the offset from the baseline to
 * the text's visual middle. Subtracting it from a target center y gives the baseline to draw at.
 */
private fun Paint.centerBaselineOffset(): Float =
    (fontMetrics.ascent + fontMetrics.descent) / 2f

/**
 * Builds the logo in code on a new 220x64 bitmap on every call: a translucent rounded background,
 * an accent circle, then bold white text.
 */
internal fun tiduanLogoBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(220, 64, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(182, 10, 22, 18)
    }
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(86, 214, 143)
    }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = 31f
        isFakeBoldText = true
    }
    canvas.drawRoundRect(RectF(0f, 0f, 220f, 64f), 18f, 18f, backgroundPaint)
    canvas.drawCircle(34f, 32f, 17f, accentPaint)
    canvas.drawText("土豆同学", 64f, 43f, textPaint)
    return bitmap
}

@Throws(IOException::class)
internal fun createTiduanSharedCacheFile(
    context: Context,
    directoryName: String,
    fileName: String
): File {
    val directory = File(context.cacheDir, directoryName)
    // Only the directory is created here. The returned File points to a path that does not exist
    // yet.
    if (!directory.exists() && !directory.mkdirs()) {
        throw IOException("Unable to create recording media directory.")
    }
    return File(directory, fileName)
}

/**
 * The authority must match a FileProvider declared for the app. getUriForFile throws
 * IllegalArgumentException for files outside the provider's configured paths.
 */
internal fun tiduanFileProviderUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )

internal fun tiduanHasPermission(
    context: Context,
    permission: String
): Boolean = ContextCompat.checkSelfPermission(context, permission) ==
    PackageManager.PERMISSION_GRANTED

internal fun TiduanHomePendingCheckInTaskTarget.tiduanTargetSelectionId(): String =
    checkinTaskId?.let { "task:$teamId:$it" } ?: "free:$teamId"

/**
 * A random UUID in each name keeps repeated captures from overwriting each other in the cache
 * directory.
 */
internal fun tiduanPhotoFileName(): String = "tiduan-record-${UUID.randomUUID()}.jpg"

internal fun tiduanVideoFileName(): String = "tiduan-record-${UUID.randomUUID()}.mp4"

internal fun tiduanVideoCoverFileName(): String =
    "tiduan-video-cover-${UUID.randomUUID()}.jpg"

internal fun tiduanRecordMediaCaption(recordMediaType: String): String =
    when (recordMediaType) {
        "photo_or_video", "video_or_photo" -> "拍照或录像后提交"
        "none" -> "手动录入成绩"
        "video" -> "视频记录"
        else -> "拍照或从相册选择照片后提交"
    }

internal fun tiduanRecordingElapsedText(elapsedMs: Long): String {
    val safeMs = elapsedMs.coerceAtLeast(0L)
    val totalSeconds = safeMs / 1_000L
    // Minutes are not wrapped into hours: 3,725,000 ms shows as 62:05.
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

internal fun tiduanDefaultRecordingMediaMode(recordMediaType: String): TiduanRecordMediaMode =
    if (recordMediaType == "photo") TiduanRecordMediaMode.Photo else TiduanRecordMediaMode.Video

internal fun tiduanAllowsPhotoVideoSwitch(recordMediaType: String): Boolean =
    recordMediaType == "photo_or_video" || recordMediaType == "video_or_photo"

internal fun tiduanResultUnitCode(project: TiduanExerciseProjectView): String? =
    project.resultUnitCode?.takeIf { it.isNotBlank() }

/**
 * Time units produce Time mode. All other units produce Number mode, with the sign and decimal
 * rules decided by the helpers below.
 */
internal fun tiduanScoreSheetMode(project: TiduanExerciseProjectView): TiduanScoreSheetMode {
    val unitCode = tiduanResultUnitCode(project)
    return if (tiduanIsTimeResultUnit(unitCode)) {
        TiduanScoreSheetMode.Time(unitCode)
    } else {
        TiduanScoreSheetMode.Number(
            allowsNegative = tiduanAllowsNegativeScore(project, unitCode),
            decimalPlaces = tiduanDecimalPlacesForUnit(unitCode)
        )
    }
}

/**
 * Negative values are refused for win_draw_loss and time units even when the project allows them.
 */
internal fun tiduanAllowsNegativeScore(project: TiduanExerciseProjectView, unitCode: String?): Boolean =
    project.allowNegativeResultValue && unitCode != "win_draw_loss" && !tiduanIsTimeResultUnit(unitCode)

/**
 * Checks the raw code, so any non-blank unit, including a time unit, requires a score.
 */
internal fun tiduanProjectRequiresScore(project: TiduanExerciseProjectView): Boolean =
    !project.resultUnitCode.isNullOrBlank()

/**
 * Matching ignores case and surrounding spaces. Codes containing "time" count as time units,
 * except exactly "times", which is a count unit.
 */
internal fun tiduanIsTimeResultUnit(unitCode: String?): Boolean =
    unitCode?.trim()?.lowercase(Locale.ROOT)?.let { code ->
        code in setOf("ms", "millisecond", "milliseconds", "s", "sec", "secs", "second", "seconds", "min", "minute", "minutes") ||
            (code.contains("time") && code != "times") ||
            code.contains("秒")
    } ?: false

/**
 * Count codes and any code containing the Chinese "times" character get 0 decimals. Everything
 * else gets 2, including null and ms.
 */
internal fun tiduanDecimalPlacesForUnit(unitCode: String?): Int =
    when (unitCode?.trim()?.lowercase(Locale.ROOT).orEmpty().ifBlank { "" }) {
        "count", "counts", "rep", "reps", "times" -> 0
        else -> if (unitCode?.contains("次") == true) 0 else 2
    }

/**
 * Keeps digits and only the first '.', and drops every other character, including '-'. Example:
 * "1a2.345.6" with 2 places gives "12.34". With 0 places the dot is dropped, so "12.5" becomes
 * "125".
 */
internal fun tiduanFilteredDecimalInput(input: String, decimalPlaces: Int): String {
    var result = StringBuilder()
    var hasDecimalPoint = false
    var decimalDigitCount = 0
    input.forEach { character ->
        when {
            character.isDigit() && (!hasDecimalPoint || decimalDigitCount < decimalPlaces) -> {
                result.append(character)
                if (hasDecimalPoint) {
                    decimalDigitCount += 1
                }
            }
            character == '.' && !hasDecimalPoint && decimalPlaces > 0 -> {
                result.append(character)
                hasDecimalPoint = true
            }
        }
    }
    return result.toString()
}

internal fun tiduanScoreDisplayText(valueText: String, unitCode: String?): String {
    // Only numeric text with a time unit is shown as a duration: "12.5" in s is 12,500 ms, shown
    // as 12秒50. Non-numeric text with a time unit falls through and gets the unit name appended.
    val durationMs = valueText.toDoubleOrNull()
        ?.takeIf { tiduanIsTimeResultUnit(unitCode) }
        ?.let { score -> tiduanTimeScoreToMillis(score, unitCode) }
    if (durationMs != null) {
        return tiduanTimeScoreDisplayText(durationMs)
    }
    val unitName = unitCode?.takeIf { it.isNotBlank() }?.let(::tiduanScoreUnitDisplayName)
    return if (unitName == null) valueText else "$valueText $unitName"
}

internal fun tiduanTimeScoreDisplayText(durationMs: Long): String {
    // Rounds to centiseconds. Example: 75,432 ms becomes 7,543 centiseconds, that is 1 minute, 15
    // seconds and 43 centiseconds.
    val totalCentiseconds = (durationMs.coerceAtLeast(0L) / 10.0).roundToLong()
    val hours = totalCentiseconds / 360_000L
    val minutes = (totalCentiseconds / 6_000L) % 60L
    val seconds = (totalCentiseconds / 100L) % 60L
    val centiseconds = totalCentiseconds % 100L
    return when {
        hours > 0L -> String.format(Locale.US, "%d小时%02d分%02d秒%02d", hours, minutes, seconds, centiseconds)
        minutes > 0L -> String.format(Locale.US, "%d分%d秒%02d", minutes, seconds, centiseconds)
        else -> String.format(Locale.US, "%d秒%02d", seconds, centiseconds)
    }
}

internal fun tiduanScoreUnitDisplayName(unitCode: String?): String {
    // Null or blank falls back to the generic score label. Unknown codes are shown as given.
    // Unlike the other unit helpers, the lookup is case-sensitive.
    val code = unitCode?.trim()?.takeIf { it.isNotEmpty() } ?: return "成绩"
    return tiduanScoreUnitDisplayNames[code] ?: code
}

private val tiduanScoreUnitDisplayNames = mapOf(
    "times" to "次",
    "count" to "个",
    "round" to "回合",
    "point" to "分",
    "s" to "秒",
    "m" to "米",
    "shot" to "发",
    "game" to "局",
    "win_draw_loss" to "胜平负",
    "ring" to "环",
    "min" to "分钟",
    "cm" to "厘米",
    "ball" to "球",
    "set" to "组",
    "lap" to "圈",
    "percent" to "%",
    "hole" to "洞",
    "book" to "本",
    "page" to "页",
    "character" to "字",
    "dot" to "点",
    "pole" to "杆",
    "sword" to "剑",
    "ms" to "毫秒",
    "g" to "克",
    "kg" to "千克",
    "mm" to "毫米",
    "ml" to "毫升",
    "l" to "升",
    "km" to "千米"
)

/**
 * Millisecond and minute codes are handled explicitly; every other code, including null, is read
 * as seconds. Negative results become zero.
 */
internal fun tiduanTimeScoreToMillis(score: Double, unitCode: String?): Long {
    val unitKey = unitCode?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val millis = when {
        unitKey in setOf("ms", "millisecond", "milliseconds") -> score.roundToLong()
        unitKey in setOf("min", "minute", "minutes") -> (score * 60_000.0).roundToLong()
        else -> (score * 1_000.0).roundToLong()
    }
    return millis.coerceAtLeast(0L)
}

/**
 * The inverse of tiduanTimeScoreToMillis. Example: 90,500 ms gives "90.5" for seconds and "1.508"
 * for minutes.
 */
internal fun tiduanMillisToScoreValue(millis: Long, unitCode: String?): String {
    val unitKey = unitCode?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return when {
        unitKey in setOf("ms", "millisecond", "milliseconds") -> millis.coerceAtLeast(0L).toString()
        unitKey in setOf("min", "minute", "minutes") -> tiduanTrimmedDecimal(millis / 60_000.0)
        else -> tiduanTrimmedDecimal(millis / 1_000.0)
    }
}

/**
 * Rounds to three decimals, then strips trailing zeros and a bare point: 2.0 becomes "2.000", then
 * "2.", then "2".
 */
internal fun tiduanTrimmedDecimal(value: Double): String =
    String.format(Locale.US, "%.3f", value)
        .trimEnd('0')
        .trimEnd('.')

internal fun tiduanTimeScoreComponents(
    scoreText: String,
    unitCode: String?
): TiduanTimeScoreComponents {
    // Unparseable text counts as zero. Example: "83.456" in seconds is 83,456 ms, split into 0
    // hours, 1 minute, 23 seconds and 45 centiseconds. Each part is clamped, so anything past a
    // day shows 23 hours.
    val millis = tiduanTimeScoreToMillis(scoreText.trim().toDoubleOrNull() ?: 0.0, unitCode)
    return TiduanTimeScoreComponents(
        hours = (millis / 3_600_000L).coerceIn(0L, 23L).toInt(),
        minutes = ((millis % 3_600_000L) / 60_000L).coerceIn(0L, 59L).toInt(),
        seconds = ((millis % 60_000L) / 1_000L).coerceIn(0L, 59L).toInt(),
        centiseconds = ((millis % 1_000L) / 10L).coerceIn(0L, 99L).toInt()
    )
}

/**
 * Fills a five-digit wheel. The sign is dropped and decimal places are capped at 4. Example:
 * "12.34" with 2 places gives 1,234, padded to digits 0, 1, 2, 3, 4. Values above 99,999 after
 * scaling are capped there.
 */
internal fun tiduanDigitScoreDigits(scoreText: String, decimalPlaces: Int): List<Int> {
    val multiplier = 10.0.pow(decimalPlaces.coerceIn(0, 4))
    val absoluteScore = scoreText.trim().removePrefix("-").toDoubleOrNull() ?: 0.0
    val digits = (absoluteScore * multiplier)
        .roundToLong()
        .coerceIn(0L, 99_999L)
        .toString()
        .padStart(5, '0')
        .takeLast(5)
    return digits.map { it.digitToInt() }
}

/**
 * The inverse of tiduanDigitScoreDigits. Short lists are padded with trailing zeros, extra entries
 * are dropped, and each digit is clamped to 0 through 9. Example: 0, 1, 2, 3, 4 with 2 places
 * gives "12.34"; with 0 places it gives "1234".
 */
internal fun tiduanDigitScoreText(digits: List<Int>, decimalPlaces: Int): String {
    val normalizedDigits = digits
        .take(5)
        .map { it.coerceIn(0, 9) }
        .let { values ->
            if (values.size == 5) values else values + List(5 - values.size) { 0 }
        }
    val safeDecimalPlaces = decimalPlaces.coerceIn(0, 4)
    val rawDigits = normalizedDigits.joinToString("")
    if (safeDecimalPlaces == 0) {
        return rawDigits.trimStart('0').ifEmpty { "0" }
    }
    val wholeWidth = 5 - safeDecimalPlaces
    val wholeDigits = rawDigits.take(wholeWidth).trimStart('0').ifEmpty { "0" }
    val decimalDigits = rawDigits.drop(wholeWidth).padEnd(safeDecimalPlaces, '0')
    return "$wholeDigits.$decimalDigits"
}

internal fun tiduanFormatDuration(durationMs: Long): String {
    val safeDuration = durationMs.coerceAtLeast(0L)
    val minutes = safeDuration / 60_000L
    val seconds = (safeDuration % 60_000L) / 1_000L
    val milliseconds = safeDuration % 1_000L
    // 65,007 ms gives 1:05.007, and 5,007 ms gives 5.007s.
    return if (minutes > 0) {
        String.format(Locale.US, "%d:%02d.%03d", minutes, seconds, milliseconds)
    } else {
        String.format(Locale.US, "%d.%03ds", seconds, milliseconds)
    }
}

internal fun tiduanRecordMediaErrorMessage(error: Throwable): String =
    when (error) {
        TiduanRecordMediaPreparationError.InvalidImage -> "无法读取所选照片。"
        TiduanRecordMediaPreparationError.ImageTooLarge -> "图片不能超过大小限制。"
        TiduanRecordMediaPreparationError.InvalidVideo -> "无法读取所选视频。"
        TiduanRecordMediaPreparationError.VideoTooLarge -> "视频文件过大，请重新录制较短视频。"
        else -> "无法读取所选媒体。"
    }
