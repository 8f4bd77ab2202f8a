/*
 * Turns a picked or recorded video into an upload-ready H.264 file. It can burn an app badge, a
 * timer and a jump-rope count into every frame. Overlay data comes from one of three places: a
 * JSON "burnInOverlay" object whose version and source timeline must match, metadata from a
 * recognition draft, or a plain elapsed-timer fallback. A time mapper built from the upload option
 * or from stored clip ranges goes with that data. The metadata overload wraps it in an
 * OverlayEffect ahead of a height Presentation. The effect-list overload runs a Media3 Transformer
 * export into a cache file and suspends until the listener reports completion or an error.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.media3.common.Effect
import androidx.media3.common.MimeTypes
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The only version the parser accepts and the legacy builder writes; any other value makes the
 * parser return null.
 */
private const val TiduanBurnInOverlayVersion = 1
/**
 * Only overlays whose times are measured on the raw recording are accepted; the time mapper then
 * relates those times to the clipped upload.
 */
private const val TiduanBurnInOverlaySourceTimelineRawVideo = "raw_video"

/**
 * Returns null unless this object has a burnInOverlay object with a matching version and timeline.
 * Each part (app info, count, timer) parses to null on its own when missing or malformed, and the
 * whole result is dropped when hasRenderableOverlay is false. The default mapper is read from this
 * same object's upload fields.
 */
internal fun JsonObject.tiduanVideoBurnInOverlayMetadata(
    timeMapper: TiduanVideoBurnInTimeMapper = tiduanUploadedVideoBurnInTimeMapper()
): TiduanVideoBurnInOverlayMetadata? {
    // jsonObjectOrNull makes a non-object value, such as a string, behave like a missing key
    // instead of throwing.
    val overlay = this["burnInOverlay"]?.jsonObjectOrNull() ?: return null
    if (overlay["version"]?.jsonPrimitiveOrNull()?.intOrNull != TiduanBurnInOverlayVersion) {
        return null
    }
    if (overlay["sourceTimeline"]?.jsonPrimitiveOrNull()?.contentOrNull != TiduanBurnInOverlaySourceTimelineRawVideo) {
        return null
    }

    return TiduanVideoBurnInOverlayMetadata(
        appInfo = overlay["appInfo"]?.jsonObjectOrNull()?.tiduanVideoBurnInAppInfo(),
        jumpRopeCount = overlay["jumpRopeCount"]?.jsonObjectOrNull()?.tiduanVideoBurnInJumpRopeCount(),
        timeMapper = timeMapper,
        timer = overlay["timer"]?.jsonObjectOrNull()?.tiduanVideoBurnInTimer()
    ).takeIf { it.hasRenderableOverlay }
}

/**
 * When the source is not "original", a range is kept only if both startMs and durationMs are
 * numbers. Negatives are clamped to 0 and zero-length ranges are dropped. For example,
 * [{startMs:-5,durationMs:3000},{startMs:9000,durationMs:0}] leaves one range starting at 0 and
 * lasting 3000 ms. An empty result falls back to RawVideo, so an UploadClip never has zero ranges.
 */
internal fun JsonObject.tiduanUploadedVideoBurnInTimeMapper(): TiduanVideoBurnInTimeMapper {
    if (this["uploadVideoSource"]?.jsonPrimitiveOrNull()?.contentOrNull == "original") {
        return TiduanVideoBurnInTimeMapper.RawVideo
    }
    val clipRanges = this["uploadVideoClipRangesMs"]
        ?.jsonArrayOrNull()
        .orEmpty()
        .mapNotNull { item ->
            val value = item.jsonObjectOrNull() ?: return@mapNotNull null
            val startMs = value["startMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return@mapNotNull null
            val durationMs = value["durationMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return@mapNotNull null
            TiduanVideoBurnInClipRange(
                startMs = startMs.coerceAtLeast(0.0),
                durationMs = durationMs.coerceAtLeast(0.0)
            ).takeIf { it.durationMs > 0.0 }
        }

    return if (clipRanges.isEmpty()) {
        TiduanVideoBurnInTimeMapper.RawVideo
    } else {
        TiduanVideoBurnInTimeMapper.UploadClip(clipRanges)
    }
}

/**
 * Fallback overlay with default app info, no count, and an elapsed minute:second timer. The timer
 * is visible from 0 for the whole raw duration, and a negative duration becomes 0.
 */
internal fun tiduanLegacyTimerBurnInOverlayMetadata(
    rawDurationMs: Long,
    timeMapper: TiduanVideoBurnInTimeMapper
): TiduanVideoBurnInOverlayMetadata {
    return TiduanVideoBurnInOverlayMetadata(
        appInfo = TiduanVideoBurnInAppInfo.Default,
        jumpRopeCount = null,
        timeMapper = timeMapper,
        timer = TiduanVideoBurnInTimer(
            displayStyle = TiduanVideoBurnInTimerDisplayStyle.MinuteSecond,
            direction = TiduanVideoBurnInTimerDirection.Elapsed,
            finalElapsedMs = null,
            visibleDurationMs = rawDurationMs.coerceAtLeast(0L).toDouble(),
            visibleStartMs = 0.0
        )
    )
}

/**
 * Writes the same legacy timer as JSON, in the shape tiduanVideoBurnInOverlayMetadata reads back:
 * matching version and timeline, elapsed direction and shouldRender true. No displayStyle or
 * finalElapsedMs key is written, so a round trip yields MinuteSecond style with a null final time.
 */
internal fun tiduanLegacyTimerBurnInOverlayMetadataForUpload(rawDurationMs: Long): JsonObject {
    val visibleDurationMs = rawDurationMs.coerceAtLeast(0L).toDouble()
    return buildJsonObject {
        put(
            "burnInOverlay",
            buildJsonObject {
                put(
                    "appInfo",
                    buildJsonObject {
                        put("logoAssetName", "TiduanAppLogo")
                        put("preset", "default")
                        put("subtitle", "\u5929\u5929\u6253\u5361")
                        put("title", "\u571f\u8c46\u540c\u5b66")
                    }
                )
                put("sourceTimeline", TiduanBurnInOverlaySourceTimelineRawVideo)
                put(
                    "timer",
                    buildJsonObject {
                        put("direction", buildJsonObject { put("type", "elapsed") })
                        put("shouldRender", true)
                        put("visibleDurationMs", visibleDurationMs)
                        put("visibleStartMs", 0.0)
                    }
                )
                put("version", TiduanBurnInOverlayVersion)
            }
        )
    }
}

/**
 * Mirrors the JSON mapper but reads the live upload option. Long start/end pairs become Double
 * start/duration. An end before its start gives duration 0, and that range is dropped. If no range
 * survives, RawVideo is used.
 */
internal fun tiduanVideoBurnInTimeMapperForUpload(
    uploadOption: TiduanVideoUploadDurationOption,
    rawDurationMs: Long
): TiduanVideoBurnInTimeMapper {
    if (uploadOption.isOriginal) {
        return TiduanVideoBurnInTimeMapper.RawVideo
    }
    val rawRanges = tiduanVideoUploadClipRanges(uploadOption.targetDurationMs, rawDurationMs)
    val clipRanges = rawRanges.map { range ->
        TiduanVideoBurnInClipRange(
            startMs = range.startMs.toDouble(),
            durationMs = (range.endMs - range.startMs).coerceAtLeast(0L).toDouble()
        )
    }.filter { it.durationMs > 0.0 }
    return if (clipRanges.isEmpty()) {
        TiduanVideoBurnInTimeMapper.RawVideo
    } else {
        TiduanVideoBurnInTimeMapper.UploadClip(clipRanges)
    }
}

/**
 * Upload path with no burn-in; the frames are only scaled to the output height.
 */
internal suspend fun prepareTiduanUploadVideoFile(
    context: Context,
    inputUri: Uri,
    rawDurationMs: Long,
    uploadOption: TiduanVideoUploadDurationOption
): File {
    return prepareTiduanRecordVideoFile(
        context = context,
        inputUri = inputUri,
        rawDurationMs = rawDurationMs,
        uploadOption = uploadOption,
        videoEffects = listOf(
            Presentation.createForHeight(TiduanRecordVideoOutputHeight)
        )
    )
}

/**
 * Precedence: explicit burnInOverlayMetadata comes first. Next, the draft's upload metadata is
 * parsed with the mapper below. If the draft is null or that parse returns null, the legacy timer
 * is used, so this path always burns in some overlay.
 */
internal suspend fun prepareTiduanRecordVideoFile(
    context: Context,
    inputUri: Uri,
    rawDurationMs: Long,
    uploadOption: TiduanVideoUploadDurationOption,
    recognitionDraft: TiduanRecognitionResultDraft? = null,
    burnInOverlayMetadata: TiduanVideoBurnInOverlayMetadata? = null
): File {
    // Used only by the two fallback branches; explicit metadata keeps whatever mapper it already
    // carries.
    val timeMapper = tiduanVideoBurnInTimeMapperForUpload(uploadOption, rawDurationMs)
    val overlayMetadata = burnInOverlayMetadata
        ?: recognitionDraft
            ?.let { it.rawVideoMetadataForUpload(rawDurationMs) }
            ?.tiduanVideoBurnInOverlayMetadata(timeMapper)
        ?: tiduanLegacyTimerBurnInOverlayMetadata(rawDurationMs, timeMapper)

    // Media3 applies effects in list order, so the overlay is drawn at source resolution before
    // the frame is scaled.
    return prepareTiduanRecordVideoFile(
        context = context,
        inputUri = inputUri,
        rawDurationMs = rawDurationMs,
        uploadOption = uploadOption,
        videoEffects = listOf(
            OverlayEffect(
                listOf(
                    TiduanVideoBurnInOverlay(
                        context.applicationContext,
                        overlayMetadata
                    )
                )
            ),
            Presentation.createForHeight(TiduanRecordVideoOutputHeight)
        )
    )
}

/**
 * Core export: builds the clipped composition, runs the Transformer, then checks that the output
 * exists and fits the size limit before returning it.
 */
internal suspend fun prepareTiduanRecordVideoFile(
    context: Context,
    inputUri: Uri,
    rawDurationMs: Long,
    uploadOption: TiduanVideoUploadDurationOption,
    videoEffects: List<Effect>
): File {
    // Any old file at this path is removed so the checks after the export only ever see this
    // export's output.
    val coverFile = createTiduanSharedCacheFile(context, "processed_videos", tiduanVideoFileName())
    if (coverFile.exists()) {
        coverFile.delete()
    }
    val composition = tiduanVideoUploadComposition(inputUri, rawDurationMs, uploadOption, videoEffects)

    // Bridges Transformer callbacks into suspension: completion resumes normally and an error
    // rethrows the ExportException to the caller. The isActive guards skip resuming after
    // cancellation or a repeated callback.
    suspendCancellableCoroutine<Unit> { continuation ->
        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .addListener(
                object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        if (continuation.isActive) {
                            continuation.resume(Unit)
                        }
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException
                    ) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(exportException)
                        }
                    }
                }
            )
            .build()

        // Cancelling the calling coroutine stops the export and deletes the partial output.
        continuation.invokeOnCancellation {
            transformer.cancel()
            coverFile.delete()
        }
        transformer.start(composition, coverFile.absolutePath)
    }

    // A reported completion can still leave a missing or empty file; that case is raised as
    // InvalidVideo rather than returned.
    if (!coverFile.exists() || coverFile.length() <= 0L) {
        throw TiduanRecordMediaPreparationError.InvalidVideo
    }
    // 120 MiB upload limit
    if (coverFile.length() > TiduanRecordVideoMaxBytes) {
        throw TiduanRecordMediaPreparationError.VideoTooLarge
    }

    return coverFile
}

/**
 * Draws on a transparent full-frame ARGB bitmap: app badge top-left, timer pill centred at the
 * bottom, count text just above the timer. The count is drawn only when a timer was drawn, because
 * its position comes from the timer's top edge. Sizes scale with the short side, clamped to at
 * least 1.
 */
internal fun makeTiduanVideoBurnInBitmap(
    width: Int,
    height: Int,
    appInfo: TiduanVideoBurnInAppInfo?,
    logoBitmap: Bitmap?,
    timerText: String?,
    countText: String?
): Bitmap {
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val shortSide = minOf(width, height).coerceAtLeast(1).toFloat()
    appInfo?.let {
        drawTiduanAppInfoBurnIn(canvas, width, it, logoBitmap)
    }
    val timerRect = timerText?.let {
        val timerHeight = tiduanTimerBurnInBadgeHeight(shortSide)
        drawTiduanTimerBurnInBadge(
            canvas = canvas,
            videoWidth = width,
            videoHeight = height,
            badgeHeight = timerHeight,
            bottomMargin = timerHeight / 3f,
            text = it
        )
    }
    if (timerRect != null && countText != null) {
        drawTiduanJumpRopeCountBurnInText(canvas, width, timerRect.top, countText, shortSide)
    }
    return output
}

/**
 * Scales 36 units per 390 of short side, clamped to 34..86. For example, short side 1080 gives
 * 99.7, capped to 86; short side 360 gives 33.2, raised to 34.
 */
private fun tiduanTimerBurnInBadgeHeight(shortSide: Float): Float {
    return minOf(
        86f,
        max(34f, shortSide * 36f / 390f)
    )
}

/**
 * Scales 52 per 390, clamped to 38..92; a 1080 short side gives 144, capped to 92.
 */
private fun tiduanJumpRopeCountBurnInBadgeHeight(shortSide: Float): Float {
    return minOf(
        92f,
        max(
            38f,
            shortSide * 52f / 390f
        )
    )
}

// Vertical offset that centers text on a baseline y
private fun centerBaselineOffset(paint: Paint): Float {
    val fontMetrics = paint.fontMetrics
    return (fontMetrics.ascent + fontMetrics.descent) / 2f
}

/**
 * Worked example for width 1080: maxWidth 432, height ceil(120.96) = 121, inset ceil(37.8) = 38,
 * padding 24.2, logoSide 121 - 43.56 = 77.44, gap 16.94. Title size is 33.88 and subtitle size
 * 26.62.
 */
private fun drawTiduanAppInfoBurnIn(
    canvas: Canvas,
    videoWidth: Int,
    metadata: TiduanVideoBurnInAppInfo,
    logoBitmap: Bitmap?
) {
    val maxWidth = ceil(videoWidth * 0.4f)
    val height = ceil(maxWidth * 0.28f)
    val inset = max(
        8f,
        ceil(videoWidth * 0.035f)
    )
    val padding = height * 0.2f
    val logoSide = max(1f, height - height * 0.18f * 2f)
    val gap = height * 0.14f
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = max(
            9f,
            height * 0.28f
        )
        isFakeBoldText = true
    }
    val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 255, 255, 255)
        textSize = max(
            7f,
            height * 0.22f
        )
        isFakeBoldText = true
    }
    // The wider of the two lines sets the content width. The final width stays between height,
    // which keeps at least a square, and maxWidth.
    val textWidth = maxOf(titlePaint.measureText(metadata.title), subtitlePaint.measureText(metadata.subtitle))
    val width = minOf(
        maxWidth,
        max(height, ceil(padding + logoSide + gap + textWidth + padding))
    )
    val rect = RectF(inset, inset, inset + width, inset + height)
    canvas.drawRoundRect(rect, minOf(24f, height * 0.22f), minOf(24f, height * 0.22f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(182, 10, 22, 18)
    })

    // Centres the logo vertically; for the example above, (121 - 77.44) / 2 = 21.78.
    val logoTop = (height - logoSide) / 2f
    val logoRect = RectF(rect.left + padding, rect.top + logoTop, rect.left + padding + logoSide, rect.top + logoTop + logoSide)
    // Without a bitmap, a green rounded square of the same size takes the logo's place, so the
    // text position does not change.
    if (logoBitmap != null) {
        canvas.drawBitmap(logoBitmap, null, logoRect, Paint(Paint.ANTI_ALIAS_FLAG))
    } else {
        canvas.drawRoundRect(logoRect, minOf(12f, logoSide * 0.22f), minOf(12f, logoSide * 0.22f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(86, 214, 143)
        })
    }

    val textLeft = logoRect.right + gap
    // Baselines sit at 48% and 73% of the badge height, stacking the title above the subtitle.
    canvas.drawText(metadata.title, textLeft, rect.top + height * 0.48f, titlePaint)
    canvas.drawText(metadata.subtitle, textLeft, rect.top + height * 0.73f, subtitlePaint)
}

/**
 * Pill width is at least 92/36 of its height, with 2/3 of the height as total horizontal padding.
 * It is centred horizontally, with its bottom edge bottomMargin above the frame bottom. Example:
 * height 86 gives minWidth 219.8 and text size 36.1; in a frame 1920 tall with margin 28.67, top =
 * 1805.3. The rect is returned so the count can stack above it.
 */
private fun drawTiduanTimerBurnInBadge(
    canvas: Canvas,
    videoWidth: Int,
    videoHeight: Int,
    badgeHeight: Float,
    bottomMargin: Float,
    text: String
): RectF {
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = badgeHeight * 0.42f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    val horizontalPadding = badgeHeight / 3f * 2.0f
    val minWidth = 92f * badgeHeight / 36f
    val badgeWidth = max(minWidth, ceil(textPaint.measureText(text) + horizontalPadding))
    val left = (videoWidth - badgeWidth) / 2f
    val top = videoHeight - bottomMargin - badgeHeight
    val rect = RectF(left, top, left + badgeWidth, top + badgeHeight)
    canvas.drawRoundRect(rect, badgeHeight / 2f, badgeHeight / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 126, 20)
    })
    // The offset is negative because ascent is negative, so subtracting it lowers the baseline
    // until the glyphs are centred on the rect's middle.
    canvas.drawText(text, rect.centerX(), rect.centerY() - centerBaselineOffset(textPaint), textPaint)
    return rect
}

/**
 * Drawn with no background, centred in a box of badgeHeight whose bottom sits gap above the timer.
 * Example with short side 1080 and timer top 1805.3: badgeHeight 92, gap 16.56, centerY 1742.8,
 * text size 66.24.
 */
private fun drawTiduanJumpRopeCountBurnInText(
    canvas: Canvas,
    videoWidth: Int,
    timerTop: Float,
    text: String,
    shortSide: Float
) {
    val badgeHeight = tiduanJumpRopeCountBurnInBadgeHeight(shortSide)
    val gap = max(8f, badgeHeight * 0.18f)
    val centerY = timerTop - gap - (badgeHeight / 2f)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = badgeHeight * 0.72f
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText(text, videoWidth / 2f, centerY - centerBaselineOffset(textPaint), textPaint)
}

/**
 * Missing or non-string fields fall back to the same strings the legacy builder writes, so this
 * never returns null.
 */
private fun JsonObject.tiduanVideoBurnInAppInfo(): TiduanVideoBurnInAppInfo {
    return TiduanVideoBurnInAppInfo(
        logoAssetName = this["logoAssetName"]?.jsonPrimitiveOrNull()?.contentOrNull ?: "TiduanAppLogo",
        subtitle = this["subtitle"]?.jsonPrimitiveOrNull()?.contentOrNull ?: "\u5929\u5929\u6253\u5361",
        title = this["title"]?.jsonPrimitiveOrNull()?.contentOrNull ?: "\u571f\u8c46\u540c\u5b66"
    )
}

/**
 * Returns null unless shouldRender is true, the direction type is known (countdown also needs a
 * numeric totalMs) and both visible fields are numbers. An unknown or missing displayStyle becomes
 * MinuteSecond; finalElapsedMs is optional.
 */
private fun JsonObject.tiduanVideoBurnInTimer(): TiduanVideoBurnInTimer? {
    if (this["shouldRender"]?.jsonPrimitiveOrNull()?.booleanOrNull != true) {
        return null
    }
    val directionValue = this["direction"]?.jsonObjectOrNull() ?: return null
    val direction = when (directionValue["type"]?.jsonPrimitiveOrNull()?.contentOrNull) {
        "elapsed" -> TiduanVideoBurnInTimerDirection.Elapsed
        "countdown" -> TiduanVideoBurnInTimerDirection.Countdown(
            totalMs = directionValue["totalMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return null
        )

        else -> return null
    }

    return TiduanVideoBurnInTimer(
        displayStyle = when (this["displayStyle"]?.jsonPrimitiveOrNull()?.contentOrNull) {
            "timing" -> TiduanVideoBurnInTimerDisplayStyle.Timing
            else -> TiduanVideoBurnInTimerDisplayStyle.MinuteSecond
        },
        direction = direction,
        finalElapsedMs = this["finalElapsedMs"]?.jsonPrimitiveOrNull()?.doubleOrNull,
        visibleDurationMs = this["visibleDurationMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return null,
        visibleStartMs = this["visibleStartMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return null
    )
}

/**
 * Requires shouldRender true and an events array. Malformed events are skipped and negatives are
 * clamped to 0. The rest are sorted by time, with ties ordered by count. An empty array still
 * yields an object with no events.
 */
private fun JsonObject.tiduanVideoBurnInJumpRopeCount(): TiduanVideoBurnInJumpRopeCount? {
    if (this["shouldRender"]?.jsonPrimitiveOrNull()?.booleanOrNull != true) {
        return null
    }
    val events = (this["events"]?.jsonArrayOrNull() ?: return null)
        .mapNotNull { item ->
            val value = item.jsonObjectOrNull() ?: return@mapNotNull null
            val count = value["count"]?.jsonPrimitiveOrNull()?.intOrNull ?: return@mapNotNull null
            val elapsedMs = value["elapsedMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return@mapNotNull null
            TiduanVideoBurnInJumpRopeCountEvent(
                count = count.coerceAtLeast(0),
                elapsedMs = elapsedMs.coerceAtLeast(0.0)
            )
        }
        .sortedWith(compareBy<TiduanVideoBurnInJumpRopeCountEvent>({ it.elapsedMs }, { it.count }))

    return TiduanVideoBurnInJumpRopeCount(
        events = events,
        visibleDurationMs = this["visibleDurationMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return null,
        visibleStartMs = this["visibleStartMs"]?.jsonPrimitiveOrNull()?.doubleOrNull ?: return null
    )
}

/**
 * Negative input shows as zero. Timing: 12345 ms becomes 1234 cs, shown as "12:34"; 75000 ms shows
 * as "01:15". MinuteSecond: 75000 shows as "1:15", and 3,725,000 shows as "62:05", since minutes
 * never roll over into hours.
 */
internal fun formatTiduanVideoBurnInMilliseconds(
    milliseconds: Long,
    style: TiduanVideoBurnInTimerDisplayStyle
): String {
    val clamped = milliseconds.coerceAtLeast(0L)
    return when (style) {
        TiduanVideoBurnInTimerDisplayStyle.Timing -> {
            // Integer division truncates, so 999 ms gives 99 cs rather than rounding up.
            val totalCentiseconds = clamped / 10L
            val totalSeconds = totalCentiseconds / 100L
            val centiseconds = totalCentiseconds % 100L
            // Up to one minute shows seconds:centiseconds, beyond that minutes:seconds
            if (clamped <= 60_000L) {
                "%02d:%02d".format(Locale.US, totalSeconds, centiseconds)
            } else {
                "%02d:%02d".format(Locale.US, totalSeconds / 60L, totalSeconds % 60L)
            }
        }

        TiduanVideoBurnInTimerDisplayStyle.MinuteSecond -> {
            val totalSeconds = clamped / 1000L
            "%d:%02d".format(Locale.US, totalSeconds / 60L, totalSeconds % 60L)
        }
    }
}

/**
 * runCatching turns the IllegalArgumentException that the kotlinx accessor throws for the wrong
 * element kind into null.
 */
private fun JsonElement.jsonObjectOrNull(): JsonObject? {
    return runCatching { jsonObject }.getOrNull()
}

private fun JsonElement.jsonArrayOrNull(): JsonArray? {
    return runCatching { jsonArray }.getOrNull()
}

/**
 * JsonNull is a JsonPrimitive, so a JSON null passes here and then yields null from contentOrNull
 * and the numeric accessors.
 */
private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? {
    return runCatching { jsonPrimitive }.getOrNull()
}
