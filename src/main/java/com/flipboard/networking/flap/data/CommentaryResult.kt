package com.flipboard.networking.flap.data

/** The likes or flips of each requested id. */
class CommentaryResult : FlapResult() {
    var items: List<CommentaryResultItem?>? = null
}
