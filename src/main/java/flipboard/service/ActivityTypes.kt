package flipboard.service

/**
 * Kinds of items whose social activity (likes, comments, shares) the server can be asked for.
 */
object ActivityTypes {
    @JvmField
    val FETCHABLE_TYPES: Set<String> = setOf("post", "status", "image", "video", "album", "audio")
}
