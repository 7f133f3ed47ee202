/*
 * Groups one ActionState per interaction kind, each defaulting to its own fresh instance, plus a
 * Compose-observed ServiceKind mode that starts as FLIPBOARD.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Provides access to interactable options (like, comment, flip, etc.)
 */
class InteractionStates (
        val likeState: ActionState = ActionState(),
        val commentState: ActionState = ActionState(),
        val flipState: ActionState = ActionState(),
        val shareState: ActionState = ActionState(),
        val externalRepostState: ActionState = ActionState(),
        val mastodonBoostState: ActionState = ActionState()) {
    /**
     * Assigning a new mode recomposes any composable that read it.
     */
    var mode: ServiceKind by mutableStateOf(ServiceKind.FLIPBOARD)
}
