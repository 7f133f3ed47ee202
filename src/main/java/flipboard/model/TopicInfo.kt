package flipboard.model

import flipboard.json.ImageLoader

/**
 * A topic (or magazine) that the user can pick to follow. Two infos for the same section are
 * equal, so a pick survives a new list of the same topics.
 */
class TopicInfo : ImageLoader() {
    /** The section id, e.g. "flipboard/topic%2Ftechnology". */
    var remoteid: String = ""
    var title: String? = null
    /** Kind of section, e.g. "topic" or "magazine". */
    var feedType: String? = null
    /** Picked by the user (not sent by the server). */
    @Transient
    var isSelected: Boolean = false

    override fun equals(other: Any?): Boolean = other is TopicInfo && other.remoteid == remoteid

    override fun hashCode(): Int = remoteid.hashCode()
}
