package feed.packages

import flipboard.service.AdMetricsReporter.AdSlotHolder

/**
 * The view type and the full-bleed flag both come from isMraidFullBleed(), so they always agree.
 */
class MraidAdItem(adHolder: AdSlotHolder):
    AbstractAdItem<AdSlotHolder>(toAdType(adHolder), adHolder, isFullBleed(adHolder)) {
    companion object {
        fun toAdType(adHolder: AdSlotHolder): ViewTypes.Item.ViewType =
            if (isFullBleed(adHolder)) {
                ViewTypes.Item.ViewType.AD_MRAID_FULL_PAGE
            } else {
                ViewTypes.Item.ViewType.AD_MRAID
            }
        fun isFullBleed(adHolder: AdSlotHolder): Boolean {
            return adHolder.ad.item.isMraidFullBleed()
        }
    }
}
