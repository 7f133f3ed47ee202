package flipboard.model

import flipboard.json.ImageLoader

/**
 * A response that carries a list of feed items.
 */
class FeedItemStream : ImageLoader() {
    /** The items, in the server's order (null when it sent none). */
    var stream: List<FeedItem>? = null
}
