package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import typography.TypeScale
import ui.textview.AppFonts

/** Text styles of the custom feed, magazine info and sign-in screens. */
object AppTypography {

    val fontFamily: FontFamily = AppFonts.fontFamily

    object Header {
        val primary: TextStyle = TypeScale.headline
        val secondary: TextStyle = TypeScale.title
    }

    object Title {
        val header: TextStyle = TypeScale.headline.copy(fontSize = 22.sp, lineHeight = 28.sp)
    }

    object Subtitle {
        val summary: TextStyle = TypeScale.small
    }

    object Section {
        val primary: TextStyle = TypeScale.bodyBold
    }

    object Body {
        /** Running text; a call, so it can be read as the default of a composable parameter. */
        @Composable
        @ReadOnlyComposable
        fun regular(): TextStyle = TypeScale.body

        val primary: TextStyle = TypeScale.body
        val secondary: TextStyle = TypeScale.small
        val paragraph: TextStyle = TypeScale.body.copy(lineHeight = 24.sp)
        val label: TextStyle = TypeScale.smallMedium
        val footnote: TextStyle = TypeScale.caption
    }

    object Label {
        val regular: TextStyle = TypeScale.smallMedium
    }

    object Content {
        val regular: TextStyle = TypeScale.small
        val emphasized: TextStyle = TypeScale.smallBold
    }

    object Styles {
        /** Small bold lettering for short upper-case labels. */
        val textStyle: TextStyle = TypeScale.captionBold.copy(fontWeight = FontWeight.Bold)
    }
}
