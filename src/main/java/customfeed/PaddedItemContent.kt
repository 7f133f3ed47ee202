package customfeed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Renders a [SuggestedSourceRow] with 20dp horizontal and 4dp vertical padding. */
internal class PaddedItemContent(
    private val feedState: FeedState,
    private val text: String,
    private val callback: (String) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        // Reads the current action state of the search (an RSS address being added or not).
        SuggestedSourceRow.render(Modifier.padding(horizontal = 20.dp, vertical = 4.dp), feedState.state.value as ActionState, text, callback)
    }
}
