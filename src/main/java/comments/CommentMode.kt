package comments

/** What a comment being written answers: the item's thread, or one comment in it. */
enum class CommentMode {
    REPLY_TO_THREAD,
    REPLY_TO_COMMENT,
}
