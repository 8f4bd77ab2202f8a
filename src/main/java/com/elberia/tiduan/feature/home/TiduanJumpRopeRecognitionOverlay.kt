/*
 * Draws a full-screen jump-rope recognition overlay from one state object, picking exactly one of
 * three layouts. A preparation phase is checked first and shows a large countdown on a tinted
 * backdrop. Otherwise a standing guide may show, with a prompt above a translucent figure. If
 * neither applies, a guide message sits at the bottom, optionally followed by the recognized
 * count, which is never shown below zero.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase

// Jump-rope recognition overlay: shows a countdown, a standing guide or a guide message
// with a count badge, depending on the overlay state.
@Composable
fun TiduanJumpRopeRecognitionOverlay(
    state: TiduanJumpRopeOverlayState,
    modifier: Modifier = Modifier
) {
    // BoxWithConstraints exposes maxWidth and maxHeight so the standing-guide branch can scale its
    // padding and image to the space it is given.
    BoxWithConstraints(modifier = modifier) {
        // Branches are checked in order, so the Preparing phase hides the standing guide even when
        // shouldShowStandingGuide is true, and the guide message appears only when neither
        // applies.
        when {
            state.phase is TiduanJumpRopeCounterPhase.Preparing -> {
                // The "get ready" text is shown smaller than the countdown digits
                val fontScale = if (state.countdownText == "准备开始") 1.5f else 2.0f
                // The theme's display size is multiplied by the scale, so countdown digits draw at
                // twice that size and the prepare text at one and a half times; maxLines of 1
                // keeps the text from wrapping.
                val displayLarge = MaterialTheme.typography.displayLarge
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(TiduanPalette.brandDarkGreen.copy(alpha = 0.8f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = state.countdownText,
                        modifier = Modifier.padding(horizontal = 28.dp),
                        color = TiduanSemanticColor.textInverse,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = displayLarge.copy(fontSize = displayLarge.fontSize * fontScale)
                    )
                }
            }

            state.shouldShowStandingGuide -> {
                // Top padding is 18% of the height clamped to 112–152 dp; an 800 dp height gives
                // 144 dp, while a 500 dp height gives 90 dp, which rises to 112 dp.
                val topPadding = (maxHeight * 0.18f).coerceIn(112.dp, 152.dp)
                // Image height starts at 84% of the height, is capped to leave room for the top
                // padding plus 96 dp, and is then floored at 260 dp; at 800 dp, 672 dp is capped
                // to 560 dp. The floor is applied last, so on a 400 dp box the cap of 192 dp loses
                // and the image asks for 260 dp.
                val imageHeight = (maxHeight * 0.84f)
                    .coerceAtMost(maxHeight - topPadding - 96.dp)
                    .coerceAtLeast(260.dp)
                // The image asks for 16% more width than the box, for example 417.6 dp on a 360 dp
                // wide box.
                val imageWidth = maxWidth * 1.16f
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = state.standingGuidePrompt,
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .padding(top = topPadding),
                        color = TiduanSemanticColor.textInverse,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        style = MaterialTheme.typography.displaySmall
                    )
                    // The weighted spacer takes the vertical space left between the prompt and the
                    // image, which pushes the image toward the bottom.
                    Spacer(
                        Modifier
                            .height(12.dp)
                            .weight(1f)
                    )
                    // The 80 dp bottom padding sits inside the sized height, so the figure ends 80
                    // dp above its box's bottom edge; Fit keeps the drawable's aspect ratio, and
                    // alpha 0.5 leaves whatever is beneath partly visible.
                    Image(
                        painter = painterResource(R.drawable.jump_rope_stand_girl),
                        contentDescription = null,
                        modifier = Modifier
                            .width(imageWidth)
                            .height(imageHeight)
                            .padding(bottom = 80.dp),
                        contentScale = ContentScale.Fit,
                        alpha = 0.5f
                    )
                }
            }

            else -> {
                // Arrangement.Bottom stacks the guide text and the optional badge at the bottom,
                // 72 dp above the edge.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp)
                        .padding(bottom = 72.dp),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Clipping comes before the background so the tint gets rounded corners, and
                    // the padding after it spaces the text inside the tint.
                    Text(
                        text = state.guideText,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.38f))
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        color = TiduanSemanticColor.textInverse,
                        maxLines = 2,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (state.shouldShowCountBadge) {
                        Spacer(Modifier.height(8.dp))
                        // Negative counts are shown as zero, so a count of -3 displays "0 个".
                        Text(
                            text = "${state.recognizedCount.coerceAtLeast(0)} 个",
                            color = TiduanSemanticColor.textInverse,
                            maxLines = 1,
                            style = MaterialTheme.typography.displaySmall,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}
