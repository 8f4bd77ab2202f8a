/*
 * Draws the profile home header and builds the data it shows from the signed-in session.
 * profileHomeHeaderPresentation turns an AuthSessionView into a name, two metadata pills and two
 * fixed header actions. ProfileHomeHeader lays the avatar, name and pills out in one tappable
 * column over a cropped background image. The extension functions map icon enums and the user's
 * gender to Material icons, colors and labels. While the header is composed, it keeps reporting
 * where the name text ends.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.R
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor

import kotlin.math.roundToInt

@Composable
internal fun ProfileHomeHeader(
    presentation: ProfileHomeHeaderPresentation,
    session: AuthSessionView,
    statusBarHeight: Dp,
    onNameBottomPositioned: (Int) -> Unit,
    onOpenProfileSettings: () -> Unit,
) {
    // The box height grows by the status bar height, and the top padding below adds the same
    // amount, so the content area stays 252dp tall. For example, a 24dp status bar gives a 276dp
    // box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(252.dp + statusBarHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.profile_summary_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Padding comes after clickable, so the padded margins are part of the tap area that opens
        // profile settings.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .clickable(onClick = onOpenProfileSettings)
                .padding(horizontal = 16.dp)
                .padding(top = statusBarHeight + 34.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ProfileAvatar(session, 76, true)
            // The positioning callback runs again whenever the text is laid out again or moves, so
            // the caller gets a fresh value each time. A bottom edge of 311.6px is sent as 312.
            Text(
                presentation.name,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        // Reports the name's bottom edge in window pixels
                        onNameBottomPositioned(coordinates.boundsInWindow().bottom.roundToInt())
                    },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pills appear in list order, which profileHomeHeaderPresentation sets to
                // education grade first, then gender.
                presentation.metadataPills.forEach { pill ->
                    MetadataPill(pill)
                }
            }
        }
    }
}

/**
 * Reads only session.user. The two header actions are fixed, while the pill texts come from the
 * education grade's name and the gender's display label.
 */
internal fun profileHomeHeaderPresentation(session: AuthSessionView) = ProfileHomeHeaderPresentation(
    actions = listOf(
        ProfileHomeHeaderActionPresentation("购买个人会员", ProfileHomeHeaderAction.Membership, ProfileHomeHeaderIcon.Membership),
        ProfileHomeHeaderActionPresentation("设置", ProfileHomeHeaderAction.Settings, ProfileHomeHeaderIcon.Settings),
    ),
    metadataPills = listOf(
        ProfileHomeMetadataPillPresentation(
            ProfileHomeMetadataIcon.EducationGrade,
            TiduanSemanticColor.highlight,
            session.user.educationGrade.name,
        ),
        ProfileHomeMetadataPillPresentation(
            ProfileHomeMetadataIcon.Gender,
            session.user.gender.profileMetadataIconColor(),
            session.user.gender.displayName(),
        ),
    ),
    name = session.user.name,
)

/**
 * The when has no else branch, so adding an icon constant stops compilation until it is mapped
 * here; the same holds for the metadata icon mapping below.
 */
fun ProfileHomeHeaderIcon.toImageVector(): ImageVector = when (this) {
    ProfileHomeHeaderIcon.Membership -> Icons.Outlined.WorkspacePremium
    ProfileHomeHeaderIcon.Settings -> Icons.Outlined.Settings
}

fun ProfileHomeMetadataIcon.toImageVector(): ImageVector = when (this) {
    ProfileHomeMetadataIcon.EducationGrade -> Icons.Outlined.School
    ProfileHomeMetadataIcon.Gender -> Icons.Outlined.Person
}

/**
 * Unknown gender uses the secondary text color from the semantic set rather than a palette hue.
 */
fun UserGender.profileMetadataIconColor(): Color = when (this) {
    UserGender.female -> TiduanPalette.pinkRed
    UserGender.male -> TiduanPalette.blue
    UserGender.unknown -> TiduanSemanticColor.textSecondary
}

/**
 * The same labels the profile setup screen shows for each gender.
 */
fun UserGender.displayName(): String = when (this) {
    UserGender.female -> "女生"
    UserGender.male -> "男生"
    UserGender.unknown -> "未知"
}
