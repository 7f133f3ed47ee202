package notifications

import com.google.gson.annotations.SerializedName

/**
 * What a notification tells about, as the server names it in the item's "notificationType": a
 * comment or mention, a like, a repost, an add to a magazine, a follow, an invite accepted, a
 * milestone or stats note; the activity_pub kinds come from the fediverse.
 */
enum class NotificationType {
    @SerializedName("comment") TYPE_COMMENT,
    @SerializedName("commentMention") TYPE_COMMENT_MENTION,
    @SerializedName("like") TYPE_LIKE,
    @SerializedName("retweet") TYPE_RETWEET,
    @SerializedName("add") TYPE_ADD,
    @SerializedName("follow") TYPE_FOLLOW,
    @SerializedName("followYou") TYPE_FOLLOW_YOU,
    @SerializedName("inviteAccept") TYPE_INVITE_ACCEPT,
    @SerializedName("acceptedYourInvite") TYPE_ACCEPTED_YOUR_INVITE,
    @SerializedName("milestone") MILESTONE,
    @SerializedName("stats") STATS,
    @SerializedName("activityPubMention") TYPE_ACTIVITY_PUB_MENTION,
    @SerializedName("activityPubReplyDirect") TYPE_ACTIVITY_PUB_REPLY_DIRECT,
    @SerializedName("activityPubReplyThread") TYPE_ACTIVITY_PUB_REPLY_THREAD,
    @SerializedName("activityPubLike") TYPE_ACTIVITY_PUB_LIKE,
    @SerializedName("activityPubAnnounce") TYPE_ACTIVITY_PUB_ANNOUNCE;

    /** The notification came from the fediverse (an ActivityPub server), not the app's own service. */
    fun isFromActivityPub(): Boolean = when (this) {
        TYPE_ACTIVITY_PUB_MENTION,
        TYPE_ACTIVITY_PUB_REPLY_DIRECT,
        TYPE_ACTIVITY_PUB_REPLY_THREAD,
        TYPE_ACTIVITY_PUB_LIKE,
        TYPE_ACTIVITY_PUB_ANNOUNCE -> true
        else -> false
    }
}
