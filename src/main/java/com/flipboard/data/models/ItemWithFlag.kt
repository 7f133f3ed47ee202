package com.flipboard.data.models

import flipboard.model.FeedItem

/**
 * An item flagged as YouTube's (a video whose source is youtube.com): its byline reads
 * "<author> on YouTube" instead of naming its publisher.
 */
interface ItemWithFlag<out T> {
    val url: String?
}

/** A video from YouTube ([FeedItem.isAttributionYouTube]). */
class YouTubeItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    MediaItem<T>(legacyItem, isInGroup), ItemWithFlag<T>
