package flipboard.model

import flipboard.json.ImageLoader

/**
 * How the server configures a curated vertical feed: the header's picture, description and author
 * that override the section's own, and how its first items are laid out.
 */
class NglFeedConfig : ImageLoader() {
    var headerImageURL: String? = null
    var headerDescription: String? = null
    var headerAuthorName: String? = null
    /** The author's section id: the header's author line opens it. */
    var headerAuthorRemoteId: String? = null
    var headerAuthorAvatarURL: String? = null
    /** Shows the header's title without the brackets around it. */
    var hideHeaderBrackets: Boolean = false
    /** Numbers the feed's first ten items and shows them large. */
    var numberFirst10Items: Boolean = false
}
