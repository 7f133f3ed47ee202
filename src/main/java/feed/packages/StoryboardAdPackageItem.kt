/*
 * Ad package item for the storyboard view type that exposes the ad's referenced item, or the ad
 * item itself, plus its section tile image.
 */
package feed.packages

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdMetricsReporter

class StoryboardAdPackageItem(adHolder: AdMetricsReporter.AdSlotHolder) :
    AbstractAdItem<AdMetricsReporter.AdSlotHolder>(ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {
    val item: FeedItem = adHolder.ad.item!!.refersTo ?: adHolder.ad.item!!
    val tileImage: Image? = adHolder.ad.item!!.section?.tileImage
}
