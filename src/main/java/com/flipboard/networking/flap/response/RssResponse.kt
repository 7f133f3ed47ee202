package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import rss.RssFeed

/** The answer to adding RSS feeds by address: one response per address, with the feed when it was found. */
class RssResponse(val responses: List<RssFeedResponse> = emptyList()) : FlapResult() {
    class RssFeedResponse(val url: String? = null, val feed: RssFeed? = null)
}
