package customfeed

/**
 * Where an action started from a source search (adding an RSS feed by its address) stands: not
 * started, on its way to the server, done, or refused with the server's [Error.message]. The view
 * model also names it RssFeedAddState.
 */
sealed class ActionState {
    object Idle : ActionState()

    object Loading : ActionState()

    object Success : ActionState()

    data class Error(val message: String) : ActionState()
}
