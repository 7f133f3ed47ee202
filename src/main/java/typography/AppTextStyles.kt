package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** Text styles of the feed, magazine editing and button components. */
object AppTextStyles {

    object Title {
        val small: TextStyle = TypeScale.subtitle
        val medium: TextStyle = TypeScale.bodyBold
        /** A large single-line title typed into a text field. */
        val input: TextStyle = TypeScale.title.copy(fontSize = TypeScale.headline.fontSize, lineHeight = TypeScale.headline.lineHeight)
    }

    object Body {
        val small: TextStyle = TypeScale.small
        val label: TextStyle = TypeScale.bodyMedium
        val hint: TextStyle = TypeScale.small
        val input: TextStyle = TypeScale.body
    }

    object Caption {
        val byline: TextStyle = TypeScale.caption
    }

    object Button {
        val regular: TextStyle = TypeScale.smallBold.copy(fontWeight = FontWeight.SemiBold)
    }
}
