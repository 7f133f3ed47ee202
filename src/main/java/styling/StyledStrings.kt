package styling

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** Formatted strings whose arguments stand out from the text around them. */
object StyledStrings {

    /**
     * The string [format] filled in with [args], each argument drawn in the colour [highlightColor]
     * (the rest keeps the text's own colour).
     */
    @Composable
    fun formatHighlighted(@ColorRes highlightColor: Int, @StringRes format: Int, vararg args: String): AnnotatedString {
        val text = stringResource(format, *args)
        val style = SpanStyle(color = colorResource(highlightColor))
        return buildAnnotatedString {
            append(text)
            var from = 0
            for (arg in args) {
                val start = text.indexOf(arg, from)
                if (arg.isEmpty() || start < 0) continue
                addStyle(style, start, start + arg.length)
                from = start + arg.length
            }
        }
    }
}
