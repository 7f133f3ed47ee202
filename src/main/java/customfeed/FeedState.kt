/*
 * Models the feed's progress as a sealed hierarchy in which every instance carries its own
 * observable ActionState, starting at Idle. InitialState and DoneState share BaseState, while
 * loading and error give readable toString output.
 */
package customfeed

import androidx.compose.runtime.mutableStateOf

sealed class FeedState {
    val state = mutableStateOf<ActionState>(ActionState.Idle)

    open class BaseState : FeedState()

    object InitialState : BaseState()

    data object LoadingState : FeedState() {
        override fun toString(): String {
            return "Loading"
        }
    }

    data class ErrorState(val message: String) : FeedState() {
        override fun toString(): String {
            return "Error(message=$message)"
        }
    }

    object DoneState : BaseState()
}
