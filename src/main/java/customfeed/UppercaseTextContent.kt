/*
 * Composable that shows the given text in upper case, using the primary text colour and the shared
 * typography text style.
 */
package customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import theme.AppTypography

private class UppercaseTextContent(private val text: String) {
    @Composable
    fun invoke() {
        Text(
            text = text.uppercase(),
            color = colorResource(R.color.text_primary),
            style = AppTypography.Styles.textStyle
        )
    }
}
