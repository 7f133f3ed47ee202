/*
 * Wraps an ad slot holder as a feed item with the constructed-native ad view type.
 */
package feed.packages

import flipboard.service.AdMetricsReporter.AdSlotHolder

class NativeAdItem(adHolder: AdSlotHolder) : AbstractAdItem<AdSlotHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
