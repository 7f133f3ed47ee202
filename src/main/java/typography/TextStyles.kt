package typography

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import ui.textview.AppFonts

/** Text styles of the comment, mention and sign-in screens. */
object TextStyles {

    object Body {
        val regular: TextStyle = TypeScale.body
        val medium: TextStyle = TypeScale.bodyMedium
        val small: TextStyle = TypeScale.small
        val smallBold: TextStyle = TypeScale.smallBold
        /** Secondary lines: an attribution, a flip's caption. */
        val secondary: TextStyle = TypeScale.small
        /** The time under an author's name. */
        val timestamp: TextStyle = TypeScale.caption
    }

    object Label {
        val medium: TextStyle = TypeScale.smallMedium
        val bold: TextStyle = TypeScale.captionBold
        /** "Author flipped into Magazine" under a flip. */
        val attribution: TextStyle = TypeScale.smallMedium
    }

    object Title {
        val regular: TextStyle = TypeScale.title.copy(fontWeight = FontWeight.Normal)
    }

    object Heading {
        val medium: TextStyle = TypeScale.subtitle.copy(fontWeight = FontWeight.Medium)
        /** The title of the item a comment thread is on. */
        val contextTitle: TextStyle = TypeScale.bodyBold
        /** An item's caption above its comments. */
        val caption: TextStyle = TypeScale.body
    }

    object Headline {
        val medium: TextStyle = TypeScale.headline.copy(fontWeight = FontWeight.Medium)
    }

    /** The style of plain running text. */
    object Default {
        val style: TextStyle = TypeScale.body
    }

    /** The current Material theme's styles, in the app's font. */
    object Defaults {
        @Composable
        @ReadOnlyComposable
        fun body(): TextStyle = MaterialTheme.typography.body1.copy(fontFamily = AppFonts.fontFamily)

        @Composable
        @ReadOnlyComposable
        fun caption(): TextStyle = MaterialTheme.typography.caption.copy(fontFamily = AppFonts.fontFamily)
    }
}
