package app.commentary

import com.flipboard.networking.flap.data.FlapResult

/** How loading an item's likes or flips went: not failed yet, or failed with the server's answer. */
sealed class LikesState {
    object Initial : LikesState()

    class Failed(val flapResult: FlapResult) : LikesState()
}
