/*
 * Package item of the ad shadow view type wrapping an ad slot holder.
 */
package feed.packages

import flipboard.service.AdMetricsReporter

class AdShadowItem(adHolder: AdMetricsReporter.AdSlotHolder) : AbstractAdItem<AdMetricsReporter.AdSlotHolder>(ViewType.AD_SHADOW, adHolder)
