/*
 * Shows the add_more_search_title string at 14sp with a 20sp line height. The style is built
 * inline and sets only these two values, so every other text property falls back to Text's
 * defaults.
 */
package customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import flipboard.core.R as AppResources

object SearchTitleContent {
    @Composable
    fun renderContent() {
        Text(
            stringResource(AppResources.string.add_more_search_title),
            style = TextStyle(
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
    }
}
