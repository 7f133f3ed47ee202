package flipboard.model

import flipboard.json.ImageLoader
import flipboard.service.Section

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

    /** A section that came in a board's or a feed item's data (its table-of-contents entry). */
    constructor(section: TocSection) : this() {
        remoteid = section.remoteid ?: ""
        title = section.title
        feedType = section.feedType
        service = section.service
        socialId = section.socialId
        tileImage = section.tileImage?.getBestFitUrl(TILE_IMAGE_SIZE, TILE_IMAGE_SIZE)
    }

    /** A section the app holds (e.g. one the user follows). */
    constructor(section: Section) : this() {
        remoteid = section.remoteId
        title = section.title
        feedType = section.feedType
        service = section.service
        author = section.author
        tileImage = section.imageURL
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
    /** The service the section belongs to (e.g. "flipboard"). */
    var service: String? = null

    /** In a list of places: 1 for the one nearest the user. */
    var proximityRank: Int? = null
    /** The id of the section's social activity (its commentary: followers, ...). */
    var socialId: String? = null
    /** The server offers it picked already (when the section preselects topics). */
    var preselect: Boolean = false
    /**
     * Not a topic but the server's entry that stands for a search (e.g. "More topics"): tapping it
     * opens the search.
     */
    var isQuasiTopic: Boolean = false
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

    companion object {
        /** The size (px) a tile image is picked for. */
        private const val TILE_IMAGE_SIZE = 300
    }
}
