package com.flipboard.networking.flap.data

/** The answer to a posted comment: on success, the new comment's id. */
class CommentResult : FlapResult() {
    var result: Map<String, Any?>? = null

    val commentId: String? get() = result?.get("id") as? String
}
