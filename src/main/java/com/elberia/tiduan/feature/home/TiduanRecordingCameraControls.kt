/*
 * Draws the overlay controls for a CameraX recording screen in Jetpack Compose: a top row with
 * close, flash and grid buttons, a rule-of-thirds grid over the preview, and a bottom row with a
 * zoom label, an optional timer badge and album and camera-flip buttons. The composables hold no
 * state of their own; the caller passes in the current flash mode, zoom, timer text and enabled
 * flags and receives taps through the callbacks. Round buttons share one translucent dark circle
 * style and take their size from the recording timer height token.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.ImageCapture
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FlashAuto
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanComponentToken
import com.elberia.tiduan.core.design.TiduanSemanticColor
import java.util.Locale

/**
 * Lays out the top control row: a close slot at the start, then the flash button, a flexible gap,
 * and the grid toggle pushed to the end.
 */
@Composable
private fun TiduanRecordingTopControls(
    flashMode: Int,
    showGrid: Boolean,
    showClose: Boolean,
    showCloseInTopRow: Boolean,
    flashEnabled: Boolean,
    onClose: () -> Unit,
    onCycleFlash: () -> Unit,
    onToggleGrid: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Picks the flash icon from the CameraX flash mode: OFF and ON map to their own icons, and any
    // other value, such as FLASH_MODE_AUTO, shows the auto icon.
    val flashIcon = when (flashMode) {
        ImageCapture.FLASH_MODE_OFF -> Icons.Outlined.FlashOff
        ImageCapture.FLASH_MODE_ON -> Icons.Outlined.FlashOn
        else -> Icons.Outlined.FlashAuto
    }
    // Sizing buttons by the timer height keeps them the same height as the timer badge in the
    // bottom row.
    val iconButtonSize = TiduanComponentToken.RecordingTimer.height
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showCloseInTopRow) {
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .size(iconButtonSize)
                    .clip(CircleShape)
                    .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.45f))
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "关闭",
                    tint = TiduanSemanticColor.textInverse
                )
            }
        } else {
            // An empty spacer of button size keeps the flash button in the same place whether or
            // not the close button is shown.
            Spacer(modifier = Modifier.size(iconButtonSize))
        }
        Spacer(modifier = Modifier.width(12.dp))
        IconButton(
            onClick = onCycleFlash,
            modifier = Modifier
                .size(iconButtonSize)
                .clip(CircleShape)
                .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.45f)),
            enabled = flashEnabled
        ) {
            Icon(
                imageVector = flashIcon,
                contentDescription = "切换闪光灯模式",
                tint = if (flashEnabled) {
                    TiduanSemanticColor.textInverse
                } else {
                    // A half-alpha tint marks the button as disabled, alongside enabled = false,
                    // which blocks taps.
                    TiduanSemanticColor.textInverse.copy(alpha = 0.5f)
                }
            )
        }
        // Weight 1f takes all remaining width, which pushes the grid button to the far end of the
        // row.
        Spacer(modifier = Modifier.weight(1f))
        IconButton(
            onClick = onToggleGrid,
            modifier = Modifier
                .size(iconButtonSize)
                .clip(CircleShape)
                .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.45f))
        ) {
            Icon(
                imageVector = Icons.Outlined.GridOn,
                contentDescription = if (showGrid) "隐藏网格线" else "显示网格线",
                tint = TiduanSemanticColor.textInverse
            )
        }
    }
}

/**
 * Draws two vertical and two horizontal 1-pixel lines at the thirds of the canvas, for example at
 * x = 300 and 600 on a 900-pixel-wide canvas, faded to 12% alpha so they do not hide the preview.
 */
@Composable
private fun TiduanRecordingCameraGrid(
    modifier: Modifier = Modifier
) {
    val lineColor = TiduanSemanticColor.textInverse.copy(alpha = 0.12f)
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        drawLine(lineColor, Offset(width / 3f, 0f), Offset(width / 3f, height), strokeWidth = 1f)
        drawLine(lineColor, Offset(width * 2f / 3f, 0f), Offset(width * 2f / 3f, height), strokeWidth = 1f)
        drawLine(lineColor, Offset(0f, height / 3f), Offset(width, height / 3f), strokeWidth = 1f)
        drawLine(lineColor, Offset(0f, height * 2f / 3f), Offset(width, height * 2f / 3f), strokeWidth = 1f)
    }
}

/**
 * Lays out three equal-weight columns: the zoom label at the start, the timer in the centre, and
 * the album and flip buttons at the end. Equal weights keep the centre column centred however wide
 * the side contents are.
 */
@Composable
fun TiduanRecordingCameraBottomControls(
    currentZoomRatio: Float,
    timerText: String?,
    controlsEnabled: Boolean,
    onPickFromAlbum: () -> Unit,
    onFlipCamera: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "${String.format(Locale.US, "%.1fx", currentZoomRatio.coerceAtLeast(1f))}",
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.45f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = TiduanSemanticColor.textInverse,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // A null timerText hides the badge. A spacer with the badge's minimum width and height
            // then holds its place, so the row's height does not change when the timer appears or
            // goes away.
            if (timerText != null) {
                TiduanRecordingTimerBadge(text = timerText)
            } else {
                Spacer(
                    modifier = Modifier
                        .width(TiduanComponentToken.RecordingTimer.minimumWidth)
                        .height(TiduanComponentToken.RecordingTimer.height)
                )
            }
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both end buttons follow controlsEnabled, so album import and camera switching are
            // blocked together.
            IconButton(
                onClick = onPickFromAlbum,
                enabled = controlsEnabled,
                modifier = Modifier
                    .size(TiduanComponentToken.RecordingTimer.height)
                    .clip(CircleShape)
                    .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.45f))
            ) {
                Icon(
                    imageVector = Icons.Outlined.PhotoLibrary,
                    contentDescription = "从相册导入",
                    tint = TiduanSemanticColor.textInverse
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            IconButton(
                onClick = onFlipCamera,
                enabled = controlsEnabled,
                modifier = Modifier
                    .size(TiduanComponentToken.RecordingTimer.height)
                    .clip(CircleShape)
                    .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.45f))
            ) {
                Icon(
                    imageVector = Icons.Outlined.Cameraswitch,
                    contentDescription = "切换摄像头",
                    tint = TiduanSemanticColor.textInverse
                )
            }
        }
    }
}
