package ui.textview

import androidx.compose.ui.text.font.FontFamily

/**
 * The app's Compose font family. Every text style of the design system (typography.TextStyles,
 * typography.AppTextStyles, theme.AppTypography, theme.FlipTypography) is set in it.
 */
object AppFonts {
    val fontFamily: FontFamily = FontFamily.SansSerif
}
