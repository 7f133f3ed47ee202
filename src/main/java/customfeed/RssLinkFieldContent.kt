/*
 * Shows placeholder text for the RSS link field, using AppTheme's placeholder style in the
 * secondary text colour. The string is written inline instead of coming from resources.
 */
package customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import theme.AppTheme

object RssLinkFieldContent {
    @Composable
    fun renderContent() {
        Text("enter RSS link here",
            style = AppTheme.TextStyles.placeholder(),
            color = colorResource(id = R.color.text_secondary))
    }
}
