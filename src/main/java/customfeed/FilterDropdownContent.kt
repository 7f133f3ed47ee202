/*
 * Shows a label row with the current ranking's title, then an exposed dropdown menu listing every
 * ranking. The menu's visibility is the shared `expandedState` flag: dismissing outside the menu
 * clears it here, and `RankingMenuContent` clears it when an option is picked. The ranking is a
 * constructor value, so the title shown by one instance never changes; a new ranking needs a new
 * instance.
 */
package customfeed

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import model.BoardRanking as RankingOption
import theme.AppTypography

@OptIn(ExperimentalMaterialApi::class)
class FilterDropdownContent(
    private val expandedState: MutableState<Boolean>,
    private val screen: CustomFeedScreen,
    private val ranking: RankingOption,
    private val onRankingSelected: (RankingOption) -> Unit,
) {
    @Composable
    fun renderRankingDropdown(scope: ExposedDropdownMenuBoxScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        ) {
            Text(
                text = "Sorting Option:",
                color = colorResource(R.color.text_primary),
                style = AppTypography.Label.regular
            )
            // `weight(1f, fill = true)` gives this title all the row width left after the fixed
            // label, so a long title takes the remaining space instead of pushing the label.
            Text(
                text = screen.rankingTitle(ranking),
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .weight(1f, fill = true),
                color = colorResource(R.color.text_primary),
                style = AppTypography.Content.regular
            )
        }

        // The menu is built from the box scope so it anchors to the dropdown box. It reads
        // `expandedState.value` during composition, so any write to the flag recomposes it open or
        // closed.
        scope.ExposedDropdownMenu(
            expanded = expandedState.value,
            onDismissRequest = { expandedState.value = false }
        ) {
            // The menu content is rebuilt on each composition. It gets the same flag instance so
            // that picking an item can close this menu.
            val rankingMenuContent = RankingMenuContent(onRankingSelected, expandedState, screen)
            rankingMenuContent.renderRankingOptions(this)
        }
    }
}
