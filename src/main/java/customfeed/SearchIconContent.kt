/*
 * Draws the filled Material search icon, tinted with the UI library's primary text colour. Its
 * accessibility description reuses the add_more_search_title string that SearchTitleContent
 * displays, so the icon is read out with the same words as the title.
 */
package customfeed

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import com.flipboard.ui.core.R as UiR
import flipboard.core.R as AppResources

object SearchIconContent {
    @Composable
    fun renderContent() {
        Icon(Icons.Filled.Search,
            contentDescription = stringResource(id = AppResources.string.add_more_search_title),
            tint = colorResource(id = UiR.color.text_primary))
    }
}
