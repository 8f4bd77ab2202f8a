/*
 * Builds the bottom control row of the recording screen and decides what its primary button says
 * and which action sits to its right. The caller passes the media mode and evidence flags. An
 * explicit primaryState wins outright, then primaryText, and otherwise a label is derived from
 * those flags. The resolved state drives the centre record button and also decides whether the
 * video retake button is disabled. The two side slots take equal weights, so the record button
 * stays centred whatever they contain.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView

// Bottom controls of the recording screen: the variant menu, the primary record button and,
// on the right, either the jump-rope sensitivity control or the retake / finish button.
@Composable fun TiduanRecordingControlsArea(
    evidenceMode: TiduanRecordMediaMode,
    hasCurrentPhoto: Boolean,
    hasVideo: Boolean,
    isRecordingVideo: Boolean,
    hasCurrentEvidence: Boolean,
    variants: List<TiduanExerciseProjectVariantView>,
    pendingVariantIds: Set<String>,
    selectedVariantId: String,
    primaryText: String? = null,
    primaryEnabled: Boolean = true,
    primaryState: TiduanPrimaryRecordingButtonState? = null,
    variantSelectorEnabled: Boolean = !isRecordingVideo,
    showsJumpRopeSensitivityControl: Boolean = false,
    jumpRopeSensitivity: TiduanJumpRopeRecognitionSensitivity = TiduanJumpRopeRecognitionSensitivity.default,
    onSelectVariant: (String) -> Unit,
    onPrimaryClick: () -> Unit,
    onRetake: () -> Unit,
    onFinish: () -> Unit,
    onJumpRopeSensitivityChange: (TiduanJumpRopeRecognitionSensitivity) -> Unit = {},
) {
    // When primaryState is supplied, primaryText and primaryEnabled are ignored. For example,
    // Video mode while recording gives "结束记录", Photo mode with a photo gives "重拍", and Video mode
    // that is not recording but has a video gives "重录". hasVideo is consulted only outside Photo
    // mode.
    val resolvedPrimaryState = primaryState ?: run {
        // Without an explicit title, the title follows the media mode and the current evidence.
        val resolvedPrimaryText = primaryText ?: if (evidenceMode == TiduanRecordMediaMode.Video && isRecordingVideo) {
            "结束记录"
        } else if (evidenceMode == TiduanRecordMediaMode.Photo && hasCurrentPhoto) {
            "重拍"
        } else if (evidenceMode == TiduanRecordMediaMode.Photo) {
            "拍摄"
        } else if (hasVideo) {
            "重录"
        } else {
            "开始记录"
        }
        // primaryEnabled is passed positionally as the first argument. The fallback always uses
        // the Start visual role whatever title was chosen, so any other role can only come from a
        // caller-supplied primaryState.
        TiduanPrimaryRecordingButtonState(
            primaryEnabled,
            title = resolvedPrimaryText,
            visualRole = TiduanPrimaryRecordingButtonVisualRole.Start,
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(TiduanSemanticColor.surfaceCard).padding(horizontal = 22.dp, vertical = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This slot and the right-hand Row both have weight 1f, so they split the width left after
        // the fixed-size record button and the 18dp gaps equally.
        TiduanRecordingVariantMenu(
            variants,
            variantSelectorEnabled,
            pendingVariantIds,
            selectedVariantId,
            onSelectVariant,
            Modifier.weight(1f),
        )
        TiduanPrimaryRecordButton(resolvedPrimaryState, onPrimaryClick)
        // When none of the branches below match, this Row stays empty but still takes its weighted
        // share, so the record button does not shift sideways.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The sensitivity control takes priority. While it is shown, no retake or finish
            // button appears, even if evidence exists.
            if (showsJumpRopeSensitivityControl) {
                TiduanJumpRopeSensitivityControl(
                    jumpRopeSensitivity,
                    onJumpRopeSensitivityChange,
                )
            } else if (evidenceMode == TiduanRecordMediaMode.Video && hasCurrentEvidence) {
                // Retake is disabled only when the role is DisabledProgress and the title is
                // exactly "处理中". The built-in fallback never produces that role, so only a
                // caller-supplied state can trigger this. A different title with the same role
                // leaves retake enabled.
                val isProcessingPrimaryAction = resolvedPrimaryState.visualRole == TiduanPrimaryRecordingButtonVisualRole.DisabledProgress &&
                    resolvedPrimaryState.title == "处理中"
                // The disabled colours are the enabled ones with lower alpha, so a disabled button
                // keeps its hue and only fades.
                Button(
                    onClick = onRetake, modifier = Modifier.height(48.dp), shape = CircleShape,
                    enabled = !isProcessingPrimaryAction,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TiduanSemanticColor.surfaceLight,
                        contentColor = TiduanSemanticColor.highlight,
                        disabledContainerColor = TiduanSemanticColor.surfaceLight.copy(alpha = 0.58f),
                        disabledContentColor = TiduanSemanticColor.highlight.copy(alpha = 0.38f),
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    // The icon has a null contentDescription, so the text label next to it is the
                    // button's only accessible name.
                    Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("重拍", fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else if (evidenceMode == TiduanRecordMediaMode.Photo && hasCurrentEvidence) {
                // In Photo mode the finish button always stays enabled and uses the default
                // Material button colours. It calls onFinish rather than onRetake, because in
                // Photo mode retaking is already handled by the primary button's "重拍" label.
                Button(
                    onClick = onFinish,
                    modifier = Modifier.height(48.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("完成", fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
