/*
 * Converts search results, topics, RSS feeds and sections into FeedSource values. Each source type
 * comes from FeedSourceType.fromTypeString, which takes a type string and the remote id.
 */
package customfeed

import ads.collapseWhitespace
import rss.RssFeed
import board.TopicItem
import com.flipboard.networking.flap.data.SearchItemResult
import flipboard.service.Section

/**
 * Magazine results take their metrics text from magazineMetricsDisplay; profile, rss and feed
 * results use metricsDisplay, and any other type gets none.
 */
fun SearchItemResult.fromSearchItem(): FeedSource {
    val sourceRef = when (feedType) {
        "profile" -> metricsDisplay
        "magazine" -> magazineMetricsDisplay
        "rss" -> metricsDisplay
        "feed" -> metricsDisplay
        else -> null
    }
    // A missing id or title falls back to placeholder text instead of failing.
    return FeedSource(
        remoteId = remoteId ?: "Bad RemoteID",
        title = title?.collapseWhitespace() ?: "Bad Title",
        imageUrl = imageUrl,
        author = author,
        sourceType = FeedSourceType.fromTypeString(feedType, remoteId),
        metricsDisplay = sourceRef
    )
}

fun TopicItem.fromTopic(initiallySelected: Boolean = true): FeedSource {
    val sourceType = FeedSourceType.fromTypeString(sourceKind?.name, remoteId)
    // Domain titles drop a leading "S:", so "S:news" becomes "news".
    val title = if (sourceType == FeedSourceType.Domain) this.title.removePrefix("S:") else this.title

    return FeedSource(
        remoteId = remoteId,
        title = title.collapseWhitespace(),
        imageUrl = image?.url,
        sourceType = sourceType,
        selected = initiallySelected
    )
}

fun RssFeed.fromRssFeed() = FeedSource(
    remoteId = remoteId,
    title = title,
    imageUrl = image?.url,
    sourceType = FeedSourceType.RssFeed
)

/**
 * Returns null when the section has no title or when its type maps to Unknown.
 */
fun Section.fromSection(): FeedSource? {
    val remoteId = this.remoteId
    val title = this.title?.collapseWhitespace() ?: return null

    // Prefers the largest image URL from the graph feed info and falls back to imageURL.
    val image = getGraphFeedInfo()?.availableImage?.largestAvailableUrl
        ?: imageURL

    val sourceType = FeedSourceType.fromTypeString(feedType, remoteId)
        .takeUnless { it == FeedSourceType.Unknown } ?: return null

    return FeedSource(
        remoteId = remoteId,
        title = title,
        imageUrl = image,
        sourceType = sourceType
    )
}
