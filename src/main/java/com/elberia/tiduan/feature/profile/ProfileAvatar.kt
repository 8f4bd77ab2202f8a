/*
 * Draws the circular avatars and the metadata chips of the profile header. ProfileAvatar takes the
 * URL and name from the session's user and hands them to ProfileRemoteAvatar. ProfileRemoteAvatar
 * builds one circular modifier and uses it either for a remote image or for a single-letter
 * fallback. MetadataPill draws a pill's tinted icon and its text in a translucent rounded row.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * The signed-in user's avatar as a circle of [size] dp: the preferred avatar URL, or the first
 * letter of the name while there is none.
 */
@Composable
internal fun ProfileAvatar(
    session: AuthSessionView,
    size: Int,
    bordered: Boolean = false,
) {
    ProfileRemoteAvatar(
        url = session.user.preferredAvatarUrl,
        name = session.user.name,
        size = size,
        bordered = bordered,
    )
}

/**
 * Draws the same circle as ProfileAvatar from a plain URL and name, so it needs no session.
 */
@Composable
fun ProfileRemoteAvatar(
    url: String?,
    name: String,
    size: Int,
    bordered: Boolean = false,
) {
    // Order matters: the border comes before the background, so it is drawn over the filled circle
    // and any image. The background sits inside the clip. A size of 40 gives a 40dp circle.
    val shapeModifier = Modifier
        .size(size.dp)
        .clip(CircleShape)
        .then(if (bordered) Modifier.border(2.dp, Color.White, CircleShape) else Modifier)
        .background(TiduanSemanticColor.surfaceLight)
    // A null, empty or whitespace-only URL all lead to the letter fallback.
    if (url.isNullOrBlank()) {
        Box(modifier = shapeModifier, contentAlignment = Alignment.Center) {
            // A name of " Ann" gives "A", and a blank name gives "?". The letter is 0.4 of the
            // circle, so a 40dp avatar uses 16sp.
            Text(
                text = name.trim().take(1).ifEmpty { "?" },
                fontSize = (size * 0.4f).sp,
                fontWeight = FontWeight.Bold,
                color = TiduanSemanticColor.textSecondary,
            )
        }
    } else {
        // No placeholder or error painter is passed, so the surfaceLight background shows while
        // the image loads or if it fails. Crop fills the whole circle.
        AsyncImage(
            model = url,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = shapeModifier,
        )
    }
}

/**
 * One metadata chip under the profile name: its tinted icon and text.
 */
@Composable
internal fun MetadataPill(pill: ProfileHomeMetadataPillPresentation) {
    // Padding comes after the background, so the 80% white fill covers the padding too.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.8f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so only the text next to it is announced.
        Icon(
            imageVector = pill.icon.toImageVector(),
            contentDescription = null,
            tint = pill.iconTint,
            modifier = Modifier.size(14.dp),
        )
        Text(pill.text, style = MaterialTheme.typography.labelMedium, color = TiduanSemanticColor.textPrimary)
    }
}
