/*
 * An ad package item for a slot that shows no ad, using the AD_NO_AD view type.
 */
package feed.packages

import flipboard.service.AdMetricsReporter.AdSlotHolder

class NoAdItem(adHolder: AdSlotHolder):
    AbstractAdItem<AdSlotHolder>(ViewType.AD_NO_AD, adHolder, false, false)
