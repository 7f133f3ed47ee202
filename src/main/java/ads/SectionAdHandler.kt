/*
 * Turns a fetched feed stream into a promoted-storyboard ad for one slot. accept takes the first
 * section item and fills its sponsorship fields from SectionAdData, plus one text asset read
 * straight from the native ad. It then stores the item and line item id on the slot's Ad and
 * attaches the holder to items. Without a redirect URL, the holder is emitted and onComplete is
 * called. With one, a redirect ad is loaded and SectionAdSuccess or SectionAdError is attached.
 */
package ads

import dfp.SectionAdData
import util.RxUtils
import rx.EmptyConsumer
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdMetricsReporter
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.util.Logger
import android.util.Log

internal class SectionAdHandler(
    private val adSlotHolder: AdSlotHolder,
    private val lineItemId: String?,
    private val content: SectionAdData,
    private val emitter: Mb.e_2<AdSlotHolder>,
    private val width: Int,
    private val height: Int,
    private val nativeAd: NativeCustomFormatAd
) : sb.e_2<FeedItemStream?> {

    override fun accept(feedItemStream: FeedItemStream?) {
        // Only section items qualify. A null stream, or no section found, ends in onError with the
        // storyboard message.
        val feedItem = feedItemStream?.stream?.firstOrNull { it.isSection }
        if (feedItem != null) {
            val ad = adSlotHolder.ad
            feedItem.dfpNativeCustomTemplateAd = nativeAd
            feedItem.sponsoredBy = content.sponsoredBy()
            // The presented-by text comes from the native ad's "Presentedby" asset rather than
            // from SectionAdData. It passes through DfpAdLoader.sanitize only when present, so a
            // missing asset leaves the field null.
            feedItem.presentedBy = nativeAd.getText("Presentedby")?.toString()?.let { DfpAdLoader.sanitize(it) }
            feedItem.sponsorUrl = content.sponsorUrl()
            // Each logo URL stays null when the matching logo is absent.
            feedItem.sponsoredItemLogoImageUrlDarkMode = content.darkLogo()?.uri
            feedItem.sponsoredItemLogoImageUrlLightMode = content.lightLogo()?.uri
            feedItem.isSponsoredByBrand = content.sponsoredByBrand()
            feedItem.sponsoredUrlClickout = content.sponsoredUrlClickout()
            ad.item = feedItem
            adSlotHolder.ad.lineItemId = lineItemId
            // Runs only after ad.item and lineItemId are set on the holder.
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
                ).E(SectionAdSuccess(adSlotHolder, emitter))
                    .C(
                        SectionAdError(
                            emitter
                        )
                    ).b(EmptyConsumer())
            }
        } else {
            emitter.onError(IllegalStateException("no storyboard is returned"))
        }

    }

    private class SectionAdSuccess(
        private val adSlotHolder: AdSlotHolder,
        private val emitter: Mb.e_2<AdSlotHolder>
    ) : sb.e_2<AdSlotHolder?> {
        override fun accept(value: AdSlotHolder?) {
            // The redirect result is set as the companion ad before the holder is emitted.
            adSlotHolder.ad.dfp_companion_ad = value
            emitter.e(adSlotHolder)
            emitter.onComplete()
        }
    }

    private class SectionAdError(private val emitter: Mb.e_2<AdSlotHolder>) : sb.e_2<Throwable?> {
        override fun accept(throwable: Throwable?) {
            val logger = AdMetricsReporter.logger
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "promoted storyboard FSA failed to load, dropping promoted storyboard"
                )
            }
            emitter.onError(throwable!!)
        }
    }
}
