package flipboard.service

import android.net.Uri
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.TopicInfo

/**
 * A feed the user can open: a topic, a magazine, a profile, a custom feed or a service's stream,
 * known by its remote id. It holds the items fetched for it and the metadata that came with them.
 */
class Section(
    remoteId: String,
    var feedType: String? = null,
    var title: String? = null,
    var service: String? = "flipboard",
    var imageURL: String? = null,
    var isPrivate: Boolean = false,
) {
    /** The id the server knows the section by, e.g. "auth/flipboard/curator/magazine/123". */
    var remoteId: String = remoteId
        private set

    /** A section made from a link to it in an item (author, topic, magazine, ...). */
    constructor(link: FeedSectionLink) : this(
        link.remoteid ?: "",
        link.type,
        link.title,
        link.service ?: "flipboard",
        link.imageURL,
    )

    /** A section the user picked as a topic (the topic picker's). */
    constructor(topic: TopicInfo) : this(topic.remoteid, topic.feedType, topic.title)

    /** A section of the first launch (picked, or a default of the first-launch configuration), shown under [title]. */
    constructor(firstRunSection: FirstRunSection, title: String?) : this(
        firstRunSection.remoteid,
        firstRunSection.feedType,
        title,
        firstRunSection.service ?: "flipboard",
        firstRunSection.imageURL,
    )

    /** A section of one item alone (an item opened outside any section), holding that item. */
    constructor(item: FeedItem) : this("synthetic/item/" + (item.id ?: ""), item.type, item.title) {
        items.add(item)
    }

    private var fromBranch = false

    /** Marks the section as named by the referral link that opened the app. */
    fun setFromBranch(fromBranch: Boolean) {
        this.fromBranch = fromBranch
    }

    fun isFromBranch(): Boolean = fromBranch

    val sectionId: String get() = remoteId

    /** The remote id without a user's authorization prefix, as usage events log it. */
    val logId: String get() = remoteId.removePrefix("auth/")

    val serviceName: String? get() = service

    /** Metadata the server sends with the feed. */
    val meta = Meta()

    /** The items fetched so far, oldest request first. */
    val items: MutableList<FeedItem> = ArrayList()

    val isTopic: Boolean get() = feedType == "topic" || remoteId.startsWith("flipboard/topic/")

    fun isMagazine(): Boolean = feedType == "magazine" || remoteId.contains("/magazine/")

    /**
     * The section's items carry the section's own likes and flips (a magazine): their global
     * counts are shown, and the item's own like and flip are not offered.
     */
    val isSocialEnabled: Boolean get() = isMagazine()

    /** A section that is neither a topic, a magazine nor a profile (e.g. a source's or a search's feed). */
    val isGenericSection: Boolean get() = !isTopic && !isMagazine() && !isProfile()

    fun isProfile(): Boolean = feedType == "profile" || remoteId.startsWith("flipboard/curator%2F") ||
        remoteId.startsWith("flipboard/user/")

    fun findItem(itemId: String?): FeedItem? = itemId?.let { id -> items.firstOrNull { it.id == id } }

    fun matchesRemoteId(otherRemoteId: String?): Boolean = otherRemoteId != null && logId == otherRemoteId.removePrefix("auth/")

    /** A profile section's user id ("<service>/user/<id>"), null for any other section. */
    val userId: String?
        get() = logId.substringAfter("/user/", "").takeIf { it.isNotEmpty() }

    /**
     * A board the user put together from sources, with no topic at its root (the server's boards
     * without one are stored under [NO_ROOT_TOPIC]): it is edited, not personalised.
     */
    val isEmptyBoard: Boolean get() = feedType == "board" && (meta.rootTopic == null || meta.rootTopic == NO_ROOT_TOPIC)

    /** A board grown from a topic the user follows: personalised like the topic. */
    val isFollowedFeed: Boolean get() = feedType == "board" && !isEmptyBoard

    /** The results of a search, shown as a feed. */
    val isSearchFeed: Boolean get() = feedType == "search" || logId.startsWith("flipboard/search")

    /** The section's service wants an account the user has not connected. */
    val isLoginRequired: Boolean
        get() = service != null && service != "flipboard" && FlipboardManager.instance.currentUser.findAccount(service) == null

    /** The metric URLs of the ad that offered this section (fired on follow and unfollow). */
    var adMetricValues: AdMetricValues? = null

    private var pinnedId: String? = null

    /** The id of the item pinned to the top of this section (a magazine), null when none is. */
    val pinnedItemId: String? get() = pinnedId

    fun setPinnedItemId(itemId: String?) {
        pinnedId = itemId
    }

    fun clearPinnedItemId() {
        pinnedId = null
    }

    /** True when the current user follows this section. */
    val isFollowed: Boolean
        get() = FlipboardManager.instance.currentUser.findSection(remoteId) != null

    /**
     * A feed that gathers items from many sources (a topic, a custom feed, a storyboard): its
     * cover is shown as a package header. Magazines and profiles show a magazine cover.
     */
    fun isAggregator(): Boolean = !isMagazine() && !isProfile()

    /** The server shows this section's cover as a greeting header (e.g. the Today tab). */
    fun usesSectionCover(): Boolean = meta.usesSectionCover

    override fun toString(): String = "Section($remoteId, $title)"

    companion object {
        /** [Meta.rootTopic] of a board with no topic at its root. */
        const val NO_ROOT_TOPIC = "no_root_topic-bag_board"

        /** The id of the profile section of a user known by [username] on [service]. */
        fun sectionIdForUsername(username: String, service: String): String =
            "$service/curator%2F" + Uri.encode(username)

        /** The id of the profile section of a user known by [userId] on [service]. */
        fun sectionIdForUserId(userId: String, service: String): String = "$service/user/$userId"

        /** Two remote ids name the same section, with or without the signed-in "auth/" prefix. */
        @JvmStatic
        fun remoteIdsMatch(first: String?, second: String?): Boolean =
            first != null && second != null && first.removePrefix("auth/") == second.removePrefix("auth/")
    }

    class Meta {
        var sourceURL: String? = null
        var authorDescription: String? = null
        var isMember: Boolean = false
        var numbered: Boolean = false
        var dynamicFeed: Boolean = false
        var magazineTarget: String? = null
        var usesSectionCover: Boolean = false
        /** For a board: the remote id of the topic it was grown from. */
        var rootTopic: String? = null
        /** The section's tiles show a video icon: a section of videos, whose videos play in it. */
        var videoIcon: Boolean = false
    }
}
