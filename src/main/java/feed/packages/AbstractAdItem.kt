/*
 * Base for package items that carry an ad slot holder; setting adDrift writes the value to the
 * holder's ad first and then stores it on the item.
 */
package feed.packages

import flipboard.service.AdMetricsReporter

abstract class AbstractAdItem<out T : AdMetricsReporter.AdSlotHolder>(
    type: ViewType,
    val adHolder: T,
    isFullPageItem: Boolean = false,
    showDividerTop: Boolean = true,
    showDividerBottom: Boolean = true
) : PackageItem(type, isFullPageItem, showDividerTop, showDividerBottom) {
    var adDrift = 0
        set(value) {
            adHolder.ad.adDrift = value
            field = value
        }
}
