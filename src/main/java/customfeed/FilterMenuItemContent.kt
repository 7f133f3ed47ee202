/*
 * Draws the body of one ranking menu item as a column: the ranking's title in emphasized type
 * above its description in regular type. Both texts come from `screen`, so this class only lays
 * them out.
 */
package customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import model.BoardRanking as RankingOption
import theme.AppTypography

class FilterMenuItemContent(
    private val screen: CustomFeedScreen,
    private val rankingOption: RankingOption,
) {
    @Composable
    fun renderMenuItem(scope: RowScope) {
        Column(modifier = Modifier) {
            // Full width keeps the title's row as wide as the menu item, so the description starts
            // on the line below it.
            Text(
                text = screen.rankingTitle(rankingOption),
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Content.emphasized
            )
            // The description keeps its natural width, unlike the title, so long text wraps inside
            // the column.
            Text(
                text = screen.rankingDescription(rankingOption),
                modifier = Modifier,
                color = colorResource(R.color.text_primary),
                style = AppTypography.Content.regular
            )
        }
    }
}
