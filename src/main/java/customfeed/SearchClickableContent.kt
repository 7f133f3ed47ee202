/*
 * Calls SelectionToggle with true and a callback that only runs an empty private function.
 */
package customfeed

import androidx.compose.runtime.Composable

object SearchClickableContent {
    private fun returnUnit() {
    }
    @Composable
    fun renderContent() {
        SelectionToggle(true) { returnUnit() }
    }

}
