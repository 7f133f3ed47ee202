package flipboard.model

import model.BoardRanking

import flipboard.json.ImageLoader

/**
 * A section as the server describes it, e.g. in an item that stands for a section, or a board in
 * the user's list of boards.
 */
class TocSection : ImageLoader() {
    var remoteid: String = ""
    var title: String? = null
    var description: String? = null
    var service: String? = null
    @com.google.gson.annotations.SerializedName("private")
    var _private: Boolean = false
    /** How many items or followers the section has, when the server says. */
    var count: Int? = null
    /** True while the section shows a live stream. */
    var isLive: Boolean = false
    /** Kind of feed, e.g. "bundle" for a storyboard. */
    var feedType: String? = null
    var tileImage: Image? = null
    /** The address of the section's tile image at its largest; null without one. */
    val imageUrl: String? get() = tileImage?.largestAvailableUrl
    /** Set on a board: its id, its topic and the topics it is made of, and its version. */
    var boardId: String? = null
    var rootTopic: TopicInfo? = null
    var subsections: List<TopicInfo> = emptyList()
    /** For a board: the smart magazines made from it. */
    var magazines: List<Magazine> = emptyList()
    /** A board's topics left out of it. */
    var excludedSubsections: List<TopicInfo>? = null
    /** How a board orders its items (null: the server's default, personalised). */
    var ranking: BoardRanking? = null
    /** The id of the section's social activity (its commentary: followers, ...). */
    var socialId: String? = null

    /** Who invited the user to follow this section (a shared link's sender), and whether it came from an invite. */
    var fromUserId: String? = null
    var isFromInvite: Boolean = false
    var version: Int = 0
}
