/*
 * A MRAID ad package item whose view type and full-bleed flag both follow the ad item's
 * isMraidFullBleed value; item!! throws when the ad has no item.
 */
package feed.packages

import flipboard.service.AdMetricsReporter.AdSlotHolder

class MraidAdItem(adHolder: AdSlotHolder):
    AbstractAdItem<AdSlotHolder>(toAdType(adHolder), adHolder, isFullBleed(adHolder)) {
    companion object {
        fun toAdType(adHolder: AdSlotHolder): ViewType =
            if (isFullBleed(adHolder)) {
                ViewType.AD_MRAID_FULL_PAGE
            } else {
                ViewType.AD_MRAID
            }
        fun isFullBleed(adHolder: AdSlotHolder): Boolean {
            return adHolder.ad.item!!.isMraidFullBleed
        }
    }
}
