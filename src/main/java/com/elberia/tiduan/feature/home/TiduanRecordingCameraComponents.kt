/*
 * Draws the top overlay of the recording camera screen: a strip that reaches down from the top of
 * the window through the status bar and then one navigation bar height. Inside it, a close button
 * and a centred title and subtitle both sit in the bottom bar-height part. The caller supplies the
 * texts and the close callback. Icons are drawn through a small enum of tokens and a helper that
 * gives them the inverse text tint.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanComponentToken
import com.elberia.tiduan.core.design.TiduanSemanticColor

// Top overlay of the recording camera screen: title and subtitle stacked in the centre,
// close button at the bottom start, sized to cover the status bar plus the navigation bar.
@Composable
fun TiduanRecordingTopOverlay(
    title: String,
    subtitle: String,
    onClose: () -> Unit,
) {
    // The status bar inset comes in pixels and is turned into dp with the current density before
    // the bar height is added. For example, 96 px at density 3.0 gives 32 dp, so the strip is 32
    // dp taller than the bar alone.
    val navHeight = with(LocalDensity.current) {
        WindowInsets.statusBars.getTop(this).toDp()
    } + TiduanComponentToken.TopNavigationBar.height
    // Both children set their own alignment, so the TopStart default never positions anything
    // here.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(navHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bottom alignment keeps the button under the status bar inset, inside the bar-height
        // band.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(TiduanComponentToken.TopNavigationBar.iconButtonSize),
        ) {
            TiduanIcon(TiduanIconToken.Close, stringResource(R.string.common_close))
        }
        // The column does not fill the width, so the padding on both sides limits long titles to
        // the parent width minus two side slots. There they are cut with an ellipsis instead of
        // running under the close button.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .height(TiduanComponentToken.TopNavigationBar.height)
                .padding(horizontal = TiduanComponentToken.TopNavigationBar.sideSlotWidth),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = title,
                color = TiduanSemanticColor.textInverse,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The 0.72 alpha shows the subtitle dimmer than the title in the same colour.
            Text(
                text = subtitle,
                color = TiduanSemanticColor.textInverse.copy(alpha = 0.72f),
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** The icons the recording overlay draws, each with its vector. */
enum class TiduanIconToken(val imageVector: ImageVector) {
    Close(Icons.Filled.Close),
}

/**
 * Every icon gets the inverse text tint; passing a null description marks the icon as decorative
 * for accessibility.
 */
@Composable
fun TiduanIcon(token: TiduanIconToken, contentDescription: String?) {
    Icon(token.imageVector, contentDescription = contentDescription, tint = TiduanSemanticColor.textInverse)
}
