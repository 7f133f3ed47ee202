/*
 * Turns a fetched feed stream into a promoted-collection ad for one slot. accept picks the first
 * group item that has child items and copies the native ad and the CollectionAdData fields onto
 * it. It then records the item and its ids on the slot's Ad. If the content has no redirect URL,
 * the holder is passed to the emitter and onComplete is called at once. Otherwise a redirect ad is
 * loaded, and CollectionAdSuccess or CollectionAdError is attached to finish the emitter.
 */
package ads

import util.RxUtils
import dfp.CollectionAdData
import rx.EmptyConsumer
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdMetricsReporter
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.util.Logger
import android.util.Log

class GroupAdHandler(
    private val adSlotHolder: AdSlotHolder,
    private val lineItemId: String?,
    private val content: CollectionAdData,
    private val emitter: Mb.e_2<AdSlotHolder>,
    private val width: Int,
    private val height: Int,
    private val nativeAd: NativeCustomFormatAd
) : sb.e_2<FeedItemStream?> {

    override fun accept(feedItemStream: FeedItemStream?) {
        // Only the first item that is a group and has items qualifies. A null stream, or no match,
        // leads to the onError branch below.
        val feedItem = feedItemStream?.stream?.firstOrNull { it.isGroup && RxUtils.hasItems(it.items) }

        if (feedItem != null) {
            val ad = adSlotHolder.ad
            feedItem.dfpNativeCustomTemplateAd = nativeAd
            feedItem.advertiserName = content.advertiserName()
            feedItem.presentedBy = content.presentedBy()
            feedItem.authorUsername = content.authorUsername()
            feedItem.isBrandSafetyAd = content.brandSafety()
            // The header image is set only when the content image has a URI. Existing render hints
            // are kept with just their headerImage replaced; if there are none, fresh hints are
            // created.
            content.image()?.uri?.toString()?.let { url ->
                val hints = (feedItem.groupRenderHints ?: FeedItemRenderHints()).apply {
                    headerImage = Image(originalURL = url)
                }
                feedItem.groupRenderHints = hints
            }
            ad.item = feedItem
            ad.lineItemId = lineItemId
            // The collection's remoteid and type also serve as the ad's franchise id and type.
            ad.franchiseId = feedItem.remoteid
            adSlotHolder.ad.franchiseType = feedItem.type
            // Called only after ad.item and the ids are filled in on the holder it receives.
            DfpAdLoader.attachAdHolderToItems(adSlotHolder)
            val redirectUrl = content.url()
            if (redirectUrl == null) {
                emitter.e(adSlotHolder)
                emitter.onComplete()
            } else {
                RxUtils.applySchedulers(
                    DfpAdLoader.loadDfpRedirectAd(
                        null,
                        redirectUrl,
                        width,
                        height
                    )
                ).E(CollectionAdSuccess(adSlotHolder, emitter))
                    .C(
                        CollectionAdError(
                            emitter
                        )
                    ).b(EmptyConsumer())
            }
        } else {
            emitter.onError(IllegalStateException("no collection is returned"))
        }
    }

    private class CollectionAdSuccess(
        private val adSlotHolder: AdSlotHolder,
        private val emitter: Mb.e_2<AdSlotHolder>
    ) : sb.e_2<AdSlotHolder?> {
        override fun accept(value: AdSlotHolder?) {
            // The loaded redirect holder becomes the companion ad before the original holder is
            // passed to the emitter.
            adSlotHolder.ad.dfp_companion_ad = value
            emitter.e(adSlotHolder)
            emitter.onComplete()
        }
    }

    private class CollectionAdError(private val emitter: Mb.e_2<AdSlotHolder>) : sb.e_2<Throwable?> {
        override fun accept(throwable: Throwable?) {
            val logger = AdMetricsReporter.logger
            // Logs under the bare tag for the main logger, otherwise under the tag plus the logger
            // name. The error is forwarded either way.
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "promoted collection FSA failed to load, dropping promoted collection"
                )
            }
            emitter.onError(throwable!!)
        }
    }
}
