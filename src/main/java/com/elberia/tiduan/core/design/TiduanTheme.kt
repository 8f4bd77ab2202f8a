/*
 * Builds the app's Material 3 theme from Tiduan colour, type and shape tokens and wraps composable
 * content in it. Two private colour schemes, one typography set and one shape set are built once
 * when the file loads. TiduanTheme picks a scheme from its flag and hands all three to
 * MaterialTheme. Inside that theme it sets the system bar appearance, then overrides the ripple
 * and indication composition locals, so everything in content sees the Tiduan theme together with
 * those overrides.
 */
package com.elberia.tiduan.core.design

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Mostly maps semantic tokens onto Material roles, with literal colours only for the tertiary and
 * error containers; outlineVariant is borderSubtle at 58% alpha, a softer form of outline.
 */
private val TiduanLightColors = lightColorScheme(
    primary = TiduanSemanticColor.highlight,
    onPrimary = TiduanSemanticColor.textInverse,
    primaryContainer = TiduanPalette.brandLightGreen,
    onPrimaryContainer = TiduanSemanticColor.textPrimary,
    inversePrimary = TiduanPalette.brandGreen,
    secondary = TiduanSemanticColor.tint,
    onSecondary = TiduanSemanticColor.textInverse,
    secondaryContainer = TiduanPalette.lightSkyBlue,
    onSecondaryContainer = TiduanSemanticColor.textPrimary,
    tertiary = TiduanSemanticColor.warning,
    onTertiary = TiduanSemanticColor.textInverse,
    tertiaryContainer = Color(0xFFFFE3CC),
    onTertiaryContainer = TiduanSemanticColor.textPrimary,
    background = TiduanSemanticColor.surfaceLight,
    onBackground = TiduanSemanticColor.textPrimary,
    surface = TiduanSemanticColor.surfaceCard,
    onSurface = TiduanSemanticColor.textPrimary,
    surfaceVariant = TiduanSemanticColor.surfaceLight,
    onSurfaceVariant = TiduanSemanticColor.textSecondary,
    surfaceTint = TiduanSemanticColor.highlight,
    inverseSurface = TiduanSemanticColor.surfaceDark,
    inverseOnSurface = TiduanSemanticColor.textInverse,
    error = TiduanSemanticColor.error,
    onError = TiduanSemanticColor.textInverse,
    errorContainer = Color(0xFFFFE0DE),
    onErrorContainer = TiduanSemanticColor.error,
    outline = TiduanSemanticColor.borderSubtle,
    outlineVariant = TiduanSemanticColor.borderSubtle.copy(alpha = 0.58f),
    scrim = Color.Black
)

/**
 * Draws more on raw palette colours and literal values than the light scheme does; text on the
 * brand-green primary and sky-blue secondary uses textPrimary rather than textInverse, and
 * inverseSurface and inverseOnSurface take the light scheme's surface and text tokens.
 */
private val TiduanDarkColors = darkColorScheme(
    primary = TiduanPalette.brandGreen,
    onPrimary = TiduanSemanticColor.textPrimary,
    primaryContainer = TiduanPalette.brandDarkGreen,
    onPrimaryContainer = TiduanSemanticColor.textInverse,
    inversePrimary = TiduanPalette.brandDarkGreen,
    secondary = TiduanPalette.skyBlue,
    onSecondary = TiduanSemanticColor.textPrimary,
    secondaryContainer = Color(0xFF114E78),
    onSecondaryContainer = TiduanSemanticColor.textInverse,
    tertiary = TiduanPalette.orange,
    onTertiary = TiduanSemanticColor.textInverse,
    tertiaryContainer = Color(0xFF633000),
    onTertiaryContainer = TiduanSemanticColor.textInverse,
    background = TiduanSemanticColor.surfaceDark,
    onBackground = TiduanSemanticColor.textInverse,
    surface = Color(0xFF252C30),
    onSurface = TiduanSemanticColor.textInverse,
    surfaceVariant = Color(0xFF333A3F),
    onSurfaceVariant = TiduanPalette.gray,
    surfaceTint = TiduanPalette.brandGreen,
    inverseSurface = TiduanSemanticColor.surfaceLight,
    inverseOnSurface = TiduanSemanticColor.textPrimary,
    error = TiduanPalette.pinkRed,
    onError = TiduanSemanticColor.textInverse,
    errorContainer = Color(0xFF690005),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = TiduanPalette.lightBlack,
    outlineVariant = Color(0xFF424A4F),
    scrim = Color.Black
)

/**
 * Every style uses the default font family; body styles are Normal weight, labelSmall is Medium
 * and the rest are SemiBold. Line heights run from about 1.2 to 1.5 times the font size, for
 * example bodyMedium at 14sp over 21sp is 1.5 and displayLarge at 36sp over 44sp is about 1.22.
 * Roles not set here, such as displayMedium, keep Material's defaults.
 */
private val TiduanTypography = Typography(
    displayLarge = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 44.sp),
    headlineLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 24.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 21.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 20.sp),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 18.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, lineHeight = 16.sp)
)

/**
 * Corner radii grow with size: 8, 10 and 14dp, then large from TiduanRadius.large, then 24dp. Only
 * large follows the shared radius token, so changing that token moves it without touching the
 * other four.
 */
private val TiduanShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(TiduanRadius.large),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * darkTheme defaults to false and the system setting is not read here, so a caller that wants dark
 * mode must pass it in.
 */
@Composable
fun TiduanTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // Both schemes are prebuilt vals, so switching modes swaps a reference rather than rebuilding
    // a scheme.
    val scheme = if (darkTheme) TiduanDarkColors else TiduanLightColors

    MaterialTheme(
        colorScheme = scheme,
        shapes = TiduanShapes,
        typography = TiduanTypography
    ) {
        // Light theme uses dark system bar icons; dark theme uses light ones.
        TiduanSystemBarAppearance(!darkTheme, !darkTheme)
        // A null LocalRippleConfiguration turns off Material ripples, and LocalIndication is
        // replaced with TiduanNoIndication, which clickable modifiers read by default when no
        // indication is given.
        CompositionLocalProvider(
            LocalRippleConfiguration provides null,
            LocalIndication provides TiduanNoIndication
        ) {
            // content runs inside both providers, so it and all its descendants get the chosen
            // scheme plus these overrides; a nested provider can still change them for a subtree.
            content()
        }
    }
}
