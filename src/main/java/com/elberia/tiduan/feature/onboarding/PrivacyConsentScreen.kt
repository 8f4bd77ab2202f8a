/*
 * Shows a full-screen privacy consent step: a scrolling title and two body paragraphs above a pair
 * of accept and decline buttons that stay in place. Each paragraph holds link phrases. Each phrase
 * is found in the localized body string, tagged with a document URL and drawn bold. A tap is
 * mapped through the paragraph's last text layout back to that tag, and onOpenDocument receives
 * the URL. Accept and decline go straight to the caller's callbacks. The screen keeps no consent
 * state, only the latest layout of each paragraph.
 */
package com.elberia.tiduan.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSkyBackground

@Composable
fun PrivacyConsentScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onOpenDocument: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    TiduanSkyBackground(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // weight(1f) gives this scrolling column all the height the action bar leaves free, so
            // long copy scrolls instead of pushing the buttons off screen.
            Column(
                modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp)
                    .padding(top = 76.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                PrivacyConsentHeader()
                PrivacyConsentCopy(onOpenDocument = onOpenDocument)
            }
            // Sits outside the scrolling column, so both buttons stay visible however far the copy
            // is scrolled.
            PrivacyConsentActionBar(
                onAccept = onAccept,
                onDecline = onDecline,
            )
        }
    }
}

@Composable
private fun PrivacyConsentHeader() {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(R.string.privacy_title),
            style =
            androidx.compose.ui.text.TextStyle(
                fontSize = 36.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 42.sp,
            ),
            color = TiduanSemanticColor.textPrimary,
        )
        // Draws a 1dp divider under the title, using the subtle border colour at half alpha.
        Box(
            modifier =
            Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(TiduanSemanticColor.borderSubtle.copy(alpha = 0.5f)),
        )
    }
}

@Composable
private fun PrivacyConsentCopy(
    onOpenDocument: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every link phrase must appear word for word in the body string. If it does not, it stays
        // plain text with no error, and only its first occurrence is linked.
        PrivacyConsentLinkedText(
            text = stringResource(R.string.privacy_body_primary),
            links =
            listOf(
                PrivacyConsentLink(
                    text = stringResource(R.string.privacy_policy_link),
                    url = PrivacyDocument.Privacy.url,
                ),
                PrivacyConsentLink(
                    text = stringResource(R.string.privacy_third_party_link),
                    url = PrivacyDocument.ThirdPartyInfoSharing.url,
                ),
            ),
            onOpenDocument = onOpenDocument,
        )
        // Reuses the privacy policy link, so both paragraphs open the same URL for that phrase.
        PrivacyConsentLinkedText(
            text = stringResource(R.string.privacy_body_secondary),
            links =
            listOf(
                PrivacyConsentLink(
                    text = stringResource(R.string.privacy_policy_link),
                    url = PrivacyDocument.Privacy.url,
                ),
                PrivacyConsentLink(
                    text = stringResource(R.string.privacy_terms_link),
                    url = PrivacyDocument.Terms.url,
                ),
            ),
            onOpenDocument = onOpenDocument,
        )
    }
}

@Composable
private fun PrivacyConsentActionBar(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // safeDrawingPadding and imePadding keep the buttons clear of the system bars and the
    // keyboard. The 28dp side padding matches the scrolling copy above.
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 28.dp)
            .padding(top = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PrivacyConsentPillButton(
            text = stringResource(R.string.privacy_accept),
            backgroundColor = TiduanSemanticColor.textPrimary,
            foregroundColor = TiduanPalette.brandGreen,
            onClick = onAccept,
        )
        PrivacyConsentPillButton(
            text = stringResource(R.string.privacy_decline),
            backgroundColor = TiduanSemanticColor.surfaceCard,
            foregroundColor = TiduanSemanticColor.error,
            onClick = onDecline,
        )
    }
}

@Composable
private fun PrivacyConsentPillButton(
    text: String,
    backgroundColor: Color,
    foregroundColor: Color,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole 56dp pill tappable. CircleShape on a fixed height gives
    // fully rounded ends.
    Surface(
        onClick = onClick,
        modifier =
        Modifier
            .fillMaxWidth()
            .height(56.dp),
        shape = CircleShape,
        color = backgroundColor,
    ) {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = foregroundColor,
                style =
                androidx.compose.ui.text.TextStyle(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                ),
            )
        }
    }
}

@Composable
private fun PrivacyConsentLinkedText(
    text: String,
    links: List<PrivacyConsentLink>,
    onOpenDocument: (String) -> Unit,
) {
    // Rebuilt only when text or links differ from the previous keys, so recomposition does not
    // redo the indexOf search and span building.
    val displayText =
        remember(text, links) {
            privacyConsentAnnotatedText(text, links)
        }
    // Filled by onTextLayout. It stays null until the first layout, and taps that arrive before
    // then are ignored.
    val textLayoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    // pointerInput is keyed on displayText, so the tap detector restarts with the current
    // annotated string whenever it is rebuilt.
    Text(
        text = displayText,
        modifier =
        Modifier.pointerInput(displayText) {
            // Maps the tapped position to a linked span and opens its document.
            detectTapGestures { position ->
                val layoutResult = textLayoutResultState.value ?: return@detectTapGestures
                // Turns the tap point into the character offset nearest to it in the laid-out
                // text.
                val offset = layoutResult.getOffsetForPosition(position)
                // A collapsed start and end query returns annotations whose range covers that
                // offset. For a link spanning 9 to 23, a tap at offset 15 matches, and taps on
                // plain text find nothing and do nothing. firstOrNull picks one if phrases
                // overlap.
                displayText
                    .getStringAnnotations(
                        tag = PrivacyConsentUrlTag,
                        start = offset,
                        end = offset,
                    ).firstOrNull()
                    ?.let { annotation ->
                        onOpenDocument(annotation.item)
                    }
            }
        },
        color = TiduanSemanticColor.textSecondary,
        style =
        androidx.compose.ui.text.TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 30.sp,
        ),
        onTextLayout = { textLayoutResultState.value = it },
    )
}

/**
 * Builds the paragraph text with a URL annotation and a bold style over each link phrase it can
 * find.
 */
private fun privacyConsentAnnotatedText(
    text: String,
    links: List<PrivacyConsentLink>,
) = buildAnnotatedString {
    // The raw text is appended unchanged, so offsets from indexOf on the plain string line up
    // exactly with the annotated string.
    append(text)
    links.forEach { link ->
        val start = text.indexOf(link.text)
        // indexOf returns -1 when the phrase is missing, for example when a translation words it
        // differently, and that link is skipped.
        if (start >= 0) {
            // End is exclusive. For "Read the Privacy Policy now" with the phrase "Privacy
            // Policy", start is 9 and end is 9 + 14 = 23.
            val end = start + link.text.length
            // Stores the URL under the shared tag, which the tap handler queries to choose the
            // document to open.
            addStringAnnotation(
                tag = PrivacyConsentUrlTag,
                annotation = link.url,
                start = start,
                end = end,
            )
            // Primary colour and bold set the link apart from the secondary-coloured body text.
            addStyle(
                style =
                SpanStyle(
                    color = TiduanSemanticColor.textPrimary,
                    fontWeight = FontWeight.Bold,
                ),
                start = start,
                end = end,
            )
        }
    }
}

/**
 * The builder and the tap lookup must use this same tag, or taps will never find the link
 * annotations.
 */
private const val PrivacyConsentUrlTag = "privacy-consent-url"
