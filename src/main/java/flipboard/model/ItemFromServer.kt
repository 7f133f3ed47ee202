package flipboard.model

import flipboard.json.ImageLoader

/**
 * The fields of an item as the server sends them in a feed (parsed with Gson). [FeedItem] adds
 * the app's logic and state on top of them.
 */
abstract class ItemFromServer : ImageLoader() {
    var id: String? = null
    /** The item is pinned to the top of its magazine. */
    var pinned: Boolean = false
    /** Item kind, e.g. "post", "status", "image", "video", "album", "group", "section". */
    var type: String? = null
    var subtype: String? = null
    /** The service the item comes from, e.g. "flipboard", "twitter". */
    var service: String? = null
    var sectionID: String? = null
    /** For a group (franchise) item: the remote id of the feed it stands for. */
    var remoteid: String? = null
    /** Server-computed hash of the item's content; a change means the item changed. */
    var hashCode: String? = null

    var title: String? = null
    var subtitle: String? = null
    /** A section's or group's description. */
    var description: String? = null
    /** Text with HTML markup. */
    var text: String? = null
    var excerptText: String? = null
    /** The language of the item's text (a code such as "en" or "ar"), when the server says. */
    var language: String? = null
    var isRetweetText: Boolean = false

    var sourceURL: String? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var h264URL: String? = null
    /** A short clip of the video (at [h264URL]) that plays inline in the feed, when the server has one. */
    var videoClipURL: String? = null
    /** The type of the video file at [h264URL] or the source, e.g. "video/mp4", when the server says. */
    var mimeType: String? = null
    /** The server picked this item for the user ahead of the feed (e.g. opened from a notification). */
    var preselected: Boolean = false
    var videoSiteURL: String? = null

    /** Kind of feed the item's section is, e.g. "topic", "magazine", "profile". */
    var feedType: String? = null
    /** "high" for an item the server marks as breaking or important. */
    var priority: String? = null
    /** "high" for high-quality content, e.g. a video. */
    var contentQuality: String? = null
    /** The layout size the server asks for: "small", "medium", "large" or "fullPage". */
    var layoutSize: String? = null
    /** Length of a video or audio item in seconds; 0 when unknown. */
    var duration: Int = 0
    /** True when the content is behind a paywall. */
    var paywall: Boolean = false
    /** The price of a product the item offers, as the server formats it (e.g. "$19.99"). */
    var itemPrice: String? = null
    /** The kind of list the item belongs to, e.g. "intro" for a section's introduction. */
    var listIdentifier: String? = null
    /** A group whose items are numbered in order. */
    var numbered: Boolean = false
    /** A franchise the user opted out of: the feed leaves it out. */
    var hidden: Boolean = false
    @com.google.gson.annotations.SerializedName("private")
    var _private: Boolean = false

    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    var userid: String? = null
    /** Set for a verified author, e.g. "publisher" or "person". */
    var verifiedType: String? = null

    var image: Image? = null
    var inlineImage: Image? = null
    var albumArtImage: Image? = null
    var posterImage: Image? = null
    /** Media size; -1 when the server gives none. */
    var width: Int = -1
    var height: Int = -1
    /** Above 0 when the content is not safe for work. */
    var nsfw: Int = 0

    /** Creation time in seconds, 0 when unknown. */
    var dateCreated: Long = 0L
    var hideTimelineDate: Boolean = false

    var sectionLinks: List<FeedSectionLink>? = null
    /** The section an item of type "section" or "sectionCover" stands for. */
    var section: TocSection? = null
    /** Why the item is shown (its text and section links). */
    var reason: FeedItem? = null

    /** The item this one refers to, e.g. the article a status or an ad wraps. */
    var refersTo: FeedItem? = null
    /** Items that refer to this one: statuses, likes, comments and tweets about it. */
    var referredByItems: List<FeedItem>? = null
    /** The same post as published on the user's other services; their comments show with this item's. */
    var crossPosts: List<FeedItem>? = null
    var inlineItems: List<FeedItem>? = null
    /** The children of an album or a group. */
    var items: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null

    var groupType: String? = null
    var groupRenderHints: FeedItemRenderHints? = null

    var socialActivityId: String? = null
    var flipboardSocialId: String? = null
    var canLike: Boolean = false
    var canUnlike: Boolean = false
    var canFetchCommentary: Boolean = false
    var canShareLink: Boolean = false
    /** Whether the signed-in user may comment on the item. */
    var canReply: Boolean = false
    /** The links in a status's text. */
    var urls: List<String>? = null
    /** The item keeps a read state, and can be marked unread again once read. */
    var canRead: Boolean = false
    var canUnread: Boolean = false
    /** True once the user has read the item. */
    var isRead: Boolean = false
    /** Whether the item's image may be saved to the device. */
    var canSaveImage: Boolean = false

    /** Usage values the server wants reported with the item (e.g. "brandSafety" tags). */
    var additionalUsage: Map<String, Any>? = null

    // Ads
    var customizer: Customizer? = null
    var metricValues: AdMetricValues? = null
    /** A video ad's video: where it plays from and its metric URLs. */
    @com.google.gson.annotations.SerializedName("video_info")
    var videoInfo: Ad.VideoInfo? = null
    /**
     * A video ad's VAST description (its media files, tracking events and click-through), once
     * read. (The code also names it VAST.)
     */
    var vast: Vast? = null
    /** A rich-media (MRAID) ad's creative: its HTML. */
    var script: String? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    /** The ad network's (GAM) ad unit that an ad-network item is requested from. */
    var dfp_unit_id: String? = null
    /** Size of an MRAID ad. */
    var size: DfpAdSize? = null

    // A notification (an item of the user's notifications feed).
    /** What the notification tells about. */
    var notificationType: notifications.NotificationType? = null
    /** The title of what the notification is about (the post liked, the magazine added to). */
    var contentTitle: String? = null
    /** The picture of what the notification is about. */
    var contentImage: Image? = null
    /** A comment notification's text without the comment itself, which is its [FeedItem.caption]. */
    var textNoCaption: String? = null
    /** Where a tap on the notification goes when it links no section. */
    var actionURL: String? = null
    /** The notification stands for several alike (e.g. adds to one magazine by several people). */
    var grouped: Boolean = false
}
