package app.social

/**
 * A user that can be, or is, mentioned with "@" in a comment or a flip caption: a suggestion from
 * the server's profile search, or the author a reply is addressed to. In the text it stands as
 * [text], "@" and the display name.
 */
data class Mention(
    val displayName: String,
    /** The user's id, sent with the comment as the mention's link. */
    val authorId: String,
    val username: String,
    val verified: Boolean = false,
    val avatarSmall: String? = null,
    val avatarMedium: String? = null,
) {
    /** The user's handle; the key that tells two suggestions apart. */
    val name: String get() = username

    /** How the mention reads in the text. */
    fun text(): String = "@$displayName"

    /** The picture shown beside a suggestion: the medium avatar, else the small one. */
    fun avatarUrl(): String? = avatarMedium ?: avatarSmall

}
