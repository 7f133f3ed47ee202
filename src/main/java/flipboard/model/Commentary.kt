package flipboard.model

import com.google.gson.annotations.SerializedName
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
    /** The comment's words (null for likes and shares). */
    var text: String? = null
    /** Seconds since the epoch. */
    var dateCreated: Long = 0
    var authorDescription: String? = null
    /** The author, topics and mentions the text links to. */
    var sectionLinks: List<FeedSectionLink>? = null
    var sourceURL: String? = null
    /** True when the server keeps the comment out of sight (flagged, or by a muted author). */
    var hidden: Boolean = false
    /** True for a reply posted on this device to another comment, before the server sends it back. */
    var isResponse: Boolean = false
    /** The signed-in user's vote on this comment, as the server last reported it. */
    @SerializedName("vote")
    var userVoteState: CommentVote? = null
    /** Set by the server on comments the signed-in user may remove (their own, or on their items). */
    var canDelete: Boolean = false
    /** For a reply inside a sub-thread: the comment that sub-thread answers (replies go under it); null at the first level. */
    var parentCommentId: String? = null

    val isComment: Boolean
        get() = type == TYPE_COMMENT

    /** The user's vote on this comment, none when there is none. */
    val commentVoteState: CommentVote
        get() = userVoteState ?: CommentVote.NONE

    /** The link to the author's profile among [sectionLinks]. */
    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType("author") }

    /** The link to the magazine a share (a flip) went into, among [sectionLinks]. */
    fun findMagazineSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.isType("magazine") }

    enum class CommentVote {
        @SerializedName("up") UP,
        @SerializedName("down") DOWN,
        @SerializedName("none") NONE,
    }

    fun isLike(): Boolean = type == TYPE_LIKE

    fun isShare(): Boolean = type == TYPE_SHARE

    fun isFacepile(): Boolean = type == TYPE_FACEPILE

    companion object {
        const val TYPE_COMMENT = "comment"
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
