/*
 * Defines the app's Material 3 theme: named brand colours, a light and a dark colour scheme built
 * from them, and a small typography set. GartavanTheme picks one scheme by the dark-mode flag and
 * wraps content in MaterialTheme with the shared typography, so composables below it read colours
 * and text styles from MaterialTheme rather than these values directly.
 */
package com.gartavan.secretary.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val brand = Color(0xFF2F6BFF)
val BrandDark = Color(0xFF9DB8FF)
val Accent = Color(0xFF12A594)
val warn = Color(0xFFF5A524)
val Danger = Color(0xFFE5484D)

/**
 * Roles not listed here, such as onTertiary or the surface container tones, keep the defaults that
 * lightColorScheme supplies, so they are not derived from the brand colours.
 */
private val Light = lightColorScheme(
    primary = brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE1E9FF),
    onPrimaryContainer = Color(0xFF0B2A6B),
    secondary = Accent,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6F5F0),
    onSecondaryContainer = Color(0xFF00332C),
    tertiary = warn,
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF141821),
    surface = Color.White,
    onSurface = Color(0xFF141821),
    surfaceVariant = Color(0xFFEEF1F6),
    onSurfaceVariant = Color(0xFF5A6273),
    error = Danger,
    outline = Color(0xFFC9CFDB)
)

/**
 * Unlike Light, no tertiary role is set here, so dark mode uses the darkColorScheme default
 * tertiary rather than warn; brand and Accent are also replaced by lighter or separate values
 * instead of being reused.
 */
private val Dark = darkColorScheme(
    primary = BrandDark,
    onPrimary = Color(0xFF0B2A6B),
    primaryContainer = Color(0xFF23407F),
    onPrimaryContainer = Color(0xFFDCE6FF),
    secondary = Color(0xFF6FD8C8),
    onSecondary = Color(0xFF00332C),
    background = Color(0xFF0F1216),
    onBackground = Color(0xFFE6E9EF),
    surface = Color(0xFF171B21),
    onSurface = Color(0xFFE6E9EF),
    surfaceVariant = Color(0xFF232831),
    onSurfaceVariant = Color(0xFFA6AEBD),
    error = Color(0xFFFF8A8C),
    outline = Color(0xFF3A4150)
)

/**
 * Only five styles are overridden; every other Typography slot, for example headlineSmall or
 * labelSmall, keeps the Material 3 default size and weight.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
)

/**
 * darkTheme defaults to the system setting, read during composition, so the scheme follows a
 * system dark-mode switch on recomposition unless a caller passes a fixed value.
 */
@Composable
fun GartavanTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        typography = AppTypography,
        content = content
    )
}
