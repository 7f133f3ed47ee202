package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import typography.TypeScale

/** Text styles of the flip-into-magazine sheet. */
object FlipTypography {

    object Title {
        /** The sheet's upper-case header. */
        val header: TextStyle = TypeScale.bodyBold.copy(letterSpacing = 0.5.sp)
        /** A magazine's upper-case name in the list. */
        val item: TextStyle = TypeScale.smallBold.copy(letterSpacing = 0.25.sp)
    }

    object Body {
        val secondary: TextStyle = TypeScale.caption
        val caption: TextStyle = TypeScale.small
    }

    object Label {
        /** Upper-case list section headers. */
        val section: TextStyle = TypeScale.captionBold
    }
}
