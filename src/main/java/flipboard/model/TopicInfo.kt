package flipboard.model

import flipboard.json.ImageLoader

/**
 * A topic (or magazine) that the user can pick to follow. Two infos for the same section are
 * equal, so a pick survives a new list of the same topics.
 */
class TopicInfo() : ImageLoader() {
    /** A topic known by its id and title; [isFromBranch] when the link that opened the app named it. */
    constructor(remoteid: String, title: String?, isFromBranch: Boolean) : this() {
        this.remoteid = remoteid
        this.title = title
        this.isFromBranch = isFromBranch
    }

    /** The section id, e.g. "flipboard/topic%2Ftechnology". */
    var remoteid: String = ""
    var title: String? = null
    /** Kind of section, e.g. "topic" or "magazine". */
    var feedType: String? = null
    /** A magazine's author's name; null for topics. */
    var author: String? = null
    /** The picture of a magazine's tile. */
    var tileImage: String? = null
    /** How many follow it, as the server writes the number (e.g. "1.2K"). */
    var followersFormatted: String? = null
    /** Picked by the user (not sent by the server). */
    @Transient
    var isSelected: Boolean = false
    /** Named by the referral link that opened the app (not sent by the server). */
    @Transient
    var isFromBranch: Boolean = false

    override fun equals(other: Any?): Boolean = other is TopicInfo && other.remoteid == remoteid

    override fun hashCode(): Int = remoteid.hashCode()
}
