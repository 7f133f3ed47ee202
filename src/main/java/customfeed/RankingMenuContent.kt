/*
 * Fills an open dropdown with one clickable item per ranking value. Clicking an item first closes
 * the menu through the shared flag, then reports the chosen ranking to the caller. Each item's
 * body is drawn by `FilterMenuItemContent`.
 */
package customfeed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import model.BoardRanking as RankingOption

class RankingMenuContent(
    private val onRankingSelected: (RankingOption) -> Unit,
    private val expandedStateRankingSelection: MutableState<Boolean>,
    private val screen: CustomFeedScreen,
) {
    @Composable
    fun renderRankingOptions(scope: ColumnScope) {
        // Items follow the declaration order of `RankingOption.entries`, so reordering the enum
        // reorders the menu. No item is marked as the current choice.
        RankingOption.entries.forEach { rankingOption ->
            val onItemClick = {
                expandedStateRankingSelection.value = false
                onRankingSelected(rankingOption)
            }
            // The click handler closes the menu before the callback runs, so the menu is closed
            // even if the callback navigates or recomposes.
            DropdownMenuItem(
                onClick = onItemClick,
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 8.dp)
                    .fillMaxWidth()
            ) {
                // A fresh item renderer is built for each option on every composition; it holds no
                // state of its own.
                val filterMenuItemContent = FilterMenuItemContent(screen, rankingOption)
                filterMenuItemContent.renderMenuItem(this)
            }
        }
    }
}
