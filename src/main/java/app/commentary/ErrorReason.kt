package app.commentary

/** Why the server refused a comment. */
enum class ErrorReason {
    /** The server found the comment toxic; it is posted only when the user confirms. */
    TOXIC_COMMENT_WARNING,
    /** The user's email is not confirmed yet. */
    UNVERIFIED_USER,
    OTHER,
}
