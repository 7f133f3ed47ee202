package flipboard.model

import flipboard.json.ImageLoader

/**
 * One piece of social activity on an item: a comment, a like, a share, or an entry of the
 * facepile (the people shown as avatars on the item).
 */
class Commentary : ImageLoader() {
    var id: String? = null
    /** "comment", "like", "share" or "facepile". */
    var type: String? = null
    var service: String? = null
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    /** Replies to this commentary. */
    var referredByItems: MutableList<Commentary>? = null

    fun isLike(): Boolean = type == TYPE_LIKE

    fun isShare(): Boolean = type == TYPE_SHARE

    fun isFacepile(): Boolean = type == TYPE_FACEPILE

    companion object {
        const val TYPE_LIKE = "like"
        const val TYPE_SHARE = "share"
        const val TYPE_FACEPILE = "facepile"

        /**
         * A commentary made on this device by the given user, before the server knows of it; it
         * has no id yet.
         */
        @JvmStatic
        fun create(
            type: String,
            service: String,
            userid: String,
            authorUsername: String?,
            authorDisplayName: String?,
            imageUrl: String?
        ): Commentary = Commentary().apply {
            this.type = type
            this.service = service
            this.userid = userid
            this.authorUsername = authorUsername
            this.authorDisplayName = authorDisplayName
            this.authorImage = imageUrl?.let { Image(smallURL = it) }
        }
    }
}
