package flipboard.model

import android.net.Uri
import flipboard.json.ImageLoader

/**
 * A link from an item to a section: its author, topic, magazine, community and so on.
 */
class FeedSectionLink : ImageLoader() {
    /** Kind of link, e.g. "author", "topic", "magazine", "community", "subsection". */
    var type: String? = null
    var linkType: String? = null
    /** The linked section's id, e.g. "flipboard/topic%2Ftechnology". */
    var remoteid: String? = null
    var service: String? = null
    var title: String? = null
    var description: String? = null
    /** Kind of feed the linked section is, e.g. "topic", "magazine", "profile". */
    var feedType: String? = null
    @com.google.gson.annotations.SerializedName("private")
    var _private: Boolean = false
    var username: String? = null
    var userID: String? = null
    var sourceURL: String? = null
    var imageURL: String? = null
    /** Where the link's words are in the item's text: start index and length. */
    var textRange: List<Int>? = null
    /** The linked profile's or section's picture (e.g. a user's avatar in a list of users). */
    var image: Image? = null
    /** A line shown under the title in lists (e.g. "loadingRow" marks a list's loading row). */
    var subhead: String? = null
    /** Set when the linked account is verified: the kind of badge it shows. */
    var verifiedType: String? = null

    fun isType(type: String): Boolean = this.type == type

    /** An author link's name: its title (the person's display name). */
    val authorDisplayName: String? get() = title

    /**
     * The tag of a topic link: its id after "topic/", e.g. "technology" for
     * "flipboard/topic%2Ftechnology". Empty when the link has no such id.
     */
    val topicTag: String
        get() = remoteid?.let { Uri.decode(it) }?.substringAfter("topic/", "") ?: ""
}
