/*
 * Wraps an ad slot holder as a package item using the VAST ad view type.
 */
package feed.packages

import flipboard.service.AdMetricsReporter

internal class AdItem(
	adHolder: AdMetricsReporter.AdSlotHolder
) : AbstractAdItem<AdMetricsReporter.AdSlotHolder>(ViewType.AD_VAST, adHolder)
