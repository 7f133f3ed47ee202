package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * What a page of a franchise (a series of items the feed groups under one [item], often a
 * sponsored campaign) knows of it: its title, the section its "see all" opens ([remoteId],
 * [detailTitle]), and which of its [count] pages this one is ([index], from 0).
 */
class AdCampaignTracker(val item: FeedItem) {
    var title: String? = null
    var remoteId: String? = null
    var detailTitle: String? = null
    var index: Int = 0
    var count: Int = 0
}
