package flipboard.model

import flipboard.json.ImageLoader

/**
 * A response that carries a list of feed items.
 */
class FeedItemStream : ImageLoader()
