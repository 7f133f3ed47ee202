/*
 * Builds an AnnotatedString from a string resource with one format argument, coloring the
 * substituted argument with a color resource.
 */
package app.ui.util

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import app.util.formatArgIndex

object FormattedText {

    @Composable
    fun formatAnnotatedString(
        @ColorRes colorRes: Int,
        @StringRes textRes: Int,
        formatArg: String
    ): AnnotatedString {
        val formatIndex = stringResource(textRes).formatArgIndex()
        // A result of -1 resolves the string with no arguments and applies no styling; otherwise
        // the index is used as the span start.
        return if (formatIndex == -1) {
            AnnotatedString(stringResource(textRes, *emptyArray<Any>()))
        } else {
            AnnotatedString(
                stringResource(textRes, formatArg),
                spanStyles = listOf(
                    AnnotatedString.Range(
                        SpanStyle(color = colorResource(colorRes)),
                        formatIndex,
                        formatIndex + formatArg.length
                    )
                )
            )
        }
    }
}
