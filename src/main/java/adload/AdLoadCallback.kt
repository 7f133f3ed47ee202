package adload

/**
 * Told the outcome of one ad load on an ad network. The listeners that the loaders register with
 * the network (ads.FeedNativeAdListener and the custom-format ones) keep it beside the slot they
 * fill.
 */
interface AdLoadCallback
