package flipboard.service

import flipboard.model.FeedItemStream
import pb.l_2

/**
 * The items a promoted ad of the ad network (GAM) shows, from the app's ad server: the content
 * [remoteId] of the ad's line item [lineItemId], narrowed by [filter] and [lang]. [itemId], or
 * else [contentUrl], names the one item of a promoted post; [contentType] tells a storyboard (1)
 * from a collection or post (none).
 */
fun loadPromotedItems(
    remoteId: String,
    lineItemId: String?,
    itemId: String?,
    filter: String?,
    lang: String?,
    contentUrl: String? = null,
    contentType: Int? = null,
): l_2<FeedItemStream> =
    AdMetricsReporter.flint.fetchAdContentUrl(remoteId, lineItemId, null, filter, lang, itemId ?: contentUrl, contentType)
