package ads

/**
 * What a feed's ad queries tell the ad server about the reader's session: the last ad impression
 * reported (its value, its event and when), so that the server can pace the next ad.
 */
class PageViewSessionInfo {
    var lastImpressionValue: String? = null
    var lastImpressionEvent: String? = null
    var lastImpressionTimestamp: Long? = null
}
