package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ui.textview.AppFonts

/**
 * The one type scale that the app's text style objects are built from, so that the same role
 * (body, label, title, ...) looks the same whichever object a screen reads it from.
 * No colour is set: a Text's colour argument or the theme's content colour applies.
 */
internal object TypeScale {
    fun style(
        size: Int,
        lineHeight: Int,
        weight: FontWeight = FontWeight.Normal,
        letterSpacing: TextUnit = TextUnit.Unspecified,
    ): TextStyle = TextStyle(
        fontFamily = AppFonts.fontFamily,
        fontSize = size.sp,
        lineHeight = lineHeight.sp,
        fontWeight = weight,
        letterSpacing = letterSpacing,
    )

    val headline = style(24, 30, FontWeight.Bold)
    val title = style(20, 26, FontWeight.Bold)
    val subtitle = style(18, 24, FontWeight.SemiBold)
    val body = style(16, 22)
    val bodyMedium = style(16, 22, FontWeight.Medium)
    val bodyBold = style(16, 22, FontWeight.Bold)
    val small = style(14, 20)
    val smallMedium = style(14, 20, FontWeight.Medium)
    val smallBold = style(14, 20, FontWeight.Bold)
    val caption = style(12, 16)
    val captionBold = style(12, 16, FontWeight.Bold, 0.5.sp)
}
