package resource

/** Why loading failed. */
object ErrorKind {
    /** The failure's message (the server's, or the exception's), when there is one. */
    class ErrorInfo(val message: String? = null)
}
