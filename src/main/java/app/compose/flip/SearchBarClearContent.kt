/*
 * Draws a close button for a search bar that clears the query through a callback and then scrolls
 * the results list back to its top.
 */
package app.compose.flip

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import app.compose.components.IconActionButton

import com.flipboard.ui.core.R

internal class SearchBarClearContent(
    private val onClearClicked: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val lazyListState: LazyListState
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Clear button
        IconActionButton(
            icon = Icons.Filled.Close,
            onClick = {
                onClearClicked()
                coroutineScope.launch {
                    // Scrolling runs in the given coroutine scope because scrollToItem suspends.
                    // It jumps to index 0 without animation, after the clear callback has already
                    // run.
                    lazyListState.scrollToItem(0)
                }
            },
            tint = colorResource(id = R.color.text_primary),
        )

    }
}
