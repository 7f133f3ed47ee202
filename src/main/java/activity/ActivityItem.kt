package activity

import flipboard.model.FeedSectionLink
import flipboard.model.Image

/**
 * One entry of an item's activity as the server sends it: a comment with its replies
 * ([children]), a like or a flip. [ids] are the social ids the entry's own activity (likes,
 * replies) is kept under.
 */
class ActivityItem {
    var id: String = ""
    var ids: List<String> = emptyList()
    /** "comment", "like" or "share" (a flip). */
    var type: String? = null
    var service: String? = null
    var text: String? = null
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null
    /** Seconds since the epoch. */
    var dateCreated: Long = 0
    var sectionLinks: List<FeedSectionLink>? = null
    var sourceURL: String? = null
    var hidden: Boolean = false
    /** The item the entry is on. */
    var itemId: String? = null
    /** The comment this one replies to. */
    var parent: String? = null
    /** The replies the server sent; there may be fewer than [childCount]. */
    var children: List<ActivityItem> = emptyList()
    var childCount: Int = 0
}
