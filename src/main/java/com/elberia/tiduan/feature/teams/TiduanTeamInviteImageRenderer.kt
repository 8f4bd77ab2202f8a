/*
 * Renders a fixed-size PNG invite card for a team and hands it off. makeBitmap paints a white
 * canvas and stretches a background chosen by team type over it. It then draws the team name and
 * the invite code, each centred on one line in its own rectangle, shrinking the text to fit and
 * ellipsizing it if it is still too wide. The finished bitmap can be written to a cache file
 * exposed through FileProvider for sharing, or saved through the media store helper. Each
 * makeBitmap call allocates and paints a new bitmap.
 */
package com.elberia.tiduan.feature.teams

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.elberia.tiduan.R
import com.elberia.tiduan.core.file.saveToTiduanMediaStore
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

object TiduanTeamInviteImageRenderer {
    private const val CanvasWidth = 1060
    private const val CanvasHeight = 1484
    private const val MimeTypePng = "image/png"

    /**
     * Rectangles are in canvas pixels. The name region is 860 wide and the code region 430 wide,
     * and these are the widths the text is fitted and ellipsized to.
     */
    private val teamNameRegion = RectF(100f, 554f, 960f, 642f)
    private val inviteCodeRegion = RectF(315f, 1291f, 745f, 1383f)

    /**
     * Convenience overload that takes the type, display name and invite code from a TeamView.
     */
    fun makeBitmap(resources: Resources, team: TeamView): Bitmap =
        makeBitmap(
            resources = resources,
            teamType = team.teamType,
            teamName = team.inviteImageDisplayName(),
            inviteCode = team.inviteCode,
        )

    fun makeBitmap(
        resources: Resources,
        teamType: TeamType,
        teamName: String,
        inviteCode: String,
    ): Bitmap {
        // ARGB_8888 at this size needs 1060×1484×4 ≈ 6.3 MB, allocated anew on every call.
        val bitmap = Bitmap.createBitmap(CanvasWidth, CanvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val canvasRect = RectF(0f, 0f, CanvasWidth.toFloat(), CanvasHeight.toFloat())
        drawBackground(resources, teamType, canvas, canvasRect)
        drawTeamName(canvas, teamName)
        drawInviteCode(canvas, inviteCode)
        return bitmap
    }

    @Throws(IOException::class)
    fun writeTemporaryPng(context: Context, bitmap: Bitmap, baseFileName: String): Uri {
        // The FileProvider authority packageName.fileprovider must cover this cache path, or
        // getUriForFile throws IllegalArgumentException.
        val directory = File(context.cacheDir, "shared_images")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Unable to create shared image directory.")
        }

        // The random UUID suffix keeps repeated writes with the same base name from colliding, so
        // "invite.png" becomes "invite-<uuid>.png".
        val outputFile = File(
            directory,
            "${baseFileName.withoutPngExtension()}-${UUID.randomUUID()}.png",
        )
        // A false result from compress is turned into an IOException, and use still closes the
        // stream in that case.
        FileOutputStream(outputFile).use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw IOException("Unable to encode invite image.")
            }
        }

        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            outputFile,
        )
    }

    @Throws(IOException::class)
    fun saveToPictures(context: Context, bitmap: Bitmap, fileName: String) {
        // Uses the same PNG encoding as the cache path, but the output stream comes from
        // saveToTiduanMediaStore, which also receives the PNG mime type.
        saveToTiduanMediaStore(context, fileName, MimeTypePng) { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw IOException("Unable to encode invite image.")
            }
        }
    }

    private fun drawBackground(
        resources: Resources,
        teamType: TeamType,
        canvas: Canvas,
        canvasRect: RectF,
    ) {
        // The white fill stays visible if the background resource fails to decode, because a null
        // bitmap is skipped.
        canvas.drawColor(Color.WHITE)
        val background = BitmapFactory.decodeResource(
            resources,
            inviteBackgroundResourceId(teamType),
        )
        if (background != null) {
            // A null source rect takes the whole image and stretches it to the canvas, so artwork
            // of another aspect ratio is distorted rather than cropped.
            canvas.drawBitmap(background, null, canvasRect, null)
        }
    }

    private fun inviteBackgroundResourceId(teamType: TeamType): Int =
        when (teamType) {
            TeamType.class_ -> R.drawable.team_invite_image_background_class
            // Unknown types share the team artwork.
            TeamType.team,
            TeamType.unknown,
            -> R.drawable.team_invite_image_background_team
        }

    private fun drawTeamName(canvas: Canvas, teamName: String) {
        drawCenteredSingleLine(
            canvas = canvas,
            value = teamName,
            region = teamNameRegion,
            maxTextSize = 60f,
            minTextSize = 34f,
            typeface = Typeface.DEFAULT_BOLD,
            letterSpacingPx = 0f,
        )
    }

    private fun drawInviteCode(canvas: Canvas, inviteCode: String) {
        drawCenteredSingleLine(
            canvas = canvas,
            value = inviteCode,
            region = inviteCodeRegion,
            maxTextSize = 66f,
            minTextSize = 50f,
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD),
            letterSpacingPx = 4f,
        )
    }

    private fun drawCenteredSingleLine(
        canvas: Canvas,
        value: String,
        region: RectF,
        maxTextSize: Float,
        minTextSize: Float,
        typeface: Typeface,
        letterSpacingPx: Float,
    ) {
        // Blank or whitespace-only values draw nothing, leaving the region showing only the
        // background.
        val text = value.trim()
        if (text.isEmpty()) return

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            this.typeface = typeface
            // Fake bold is added on top of the bold typefaces, thickening the strokes further.
            isFakeBoldText = true
        }
        val textSize = fittingTextSize(
            paint = paint,
            text = text,
            regionWidth = region.width(),
            maxTextSize = maxTextSize,
            minTextSize = minTextSize,
            letterSpacingPx = letterSpacingPx,
        )
        paint.textSize = textSize
        // Paint letterSpacing is measured in ems, so the fixed pixel spacing is divided by the
        // size. For example, 4 px at a 66 px text size is about 0.061 em.
        paint.letterSpacing = letterSpacingPx / textSize

        // When even the minimum size is too wide, the tail is replaced with an ellipsis so the
        // line never exceeds the region width.
        val drawnText = TextUtils.ellipsize(
            text,
            paint,
            region.width(),
            TextUtils.TruncateAt.END,
        ).toString()
        val metrics = paint.fontMetrics
        // Ascent is negative and descent is positive, so subtracting their average places the
        // middle of the glyph box on the region's centre line.
        val baseline = region.centerY() - (metrics.ascent + metrics.descent) / 2
        canvas.drawText(drawnText, region.centerX(), baseline, paint)
    }

    private fun fittingTextSize(
        paint: TextPaint,
        text: String,
        regionWidth: Float,
        maxTextSize: Float,
        minTextSize: Float,
        letterSpacingPx: Float,
    ): Float {
        // Steps down by 2 and returns the first size that fits. For the team name, sizes 60, 58 …
        // 36 are measured, and if none fits, 34 is returned unmeasured and the ellipsis handles
        // the overflow. The paint is left at the last tried size, so the caller sets the size and
        // spacing again.
        var size = maxTextSize
        while (size > minTextSize) {
            paint.textSize = size
            paint.letterSpacing = letterSpacingPx / size
            if (paint.measureText(text) <= regionWidth) return size
            size -= 2f
        }
        return minTextSize
    }

    /**
     * Only the exact suffixes .png and .PNG are stripped, so "a.Png" becomes "a.Png-<uuid>.png".
     */
    private fun String.withoutPngExtension(): String =
        removeSuffix(".png").removeSuffix(".PNG")
}
