/*
 * Turns a fetched feed stream into a promoted-post ad for one slot. accept takes the first post
 * item and copies the native ad and the PostAdData fields onto it. It then records the item, line
 * item id and creative id on the slot's Ad and points the item back at the holder. Without a
 * redirect URL, the holder goes to the emitter and onComplete is called. With one, a redirect ad
 * is loaded and PostAdSuccess or PostAdError is attached.
 */
package ads

import dfp.PostAdData
import util.RxUtils
import rx.EmptyConsumer
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdMetricsReporter
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.util.Logger
import android.util.Log

internal class PostAdHandler(
    private val adSlotHolder: AdSlotHolder,
    private val lineItemId: String?,
    private val content: PostAdData,
    private val emitter: Mb.e_2<AdSlotHolder>,
    private val width: Int,
    private val height: Int,
    private val nativeAd: NativeCustomFormatAd
) : sb.e_2<FeedItemStream?> {

    override fun accept(feedItemStream: FeedItemStream?) {
        // A null stream, or no post item, leads to the onError branch.
        val feedItem = feedItemStream?.stream?.firstOrNull { it.isPost }

        if (feedItem != null) {
            val ad = adSlotHolder.ad
            feedItem.dfpNativeCustomTemplateAd = nativeAd
            feedItem.advertiserName = content.advertiserName()
            feedItem.authorUsername = content.authorUsername()
            feedItem.isBrandSafetyAd = content.brandSafety()
            ad.item = feedItem
            ad.lineItemId = lineItemId
            ad.creativeId = content.creativeId()
            // Links the item to its holder directly, where the group and section handlers call
            // attachAdHolderToItems instead. The !! cannot fail because ad.item was just set.
            adSlotHolder.ad.item!!.adHolder = adSlotHolder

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
                ).E(PostAdSuccess(adSlotHolder, emitter))
                    .C(PostAdError(emitter))
                    .b(EmptyConsumer())
            }
        } else {
            emitter.onError(IllegalStateException("no content is returned"))
        }
    }

    private class PostAdSuccess(
        private val adSlotHolder: AdSlotHolder,
        private val emitter: Mb.e_2<AdSlotHolder>
    ) : sb.e_2<AdSlotHolder?> {
        override fun accept(value: AdSlotHolder?) {
            // Stores the redirect result as the companion ad before the holder is passed on.
            adSlotHolder.ad.dfp_companion_ad = value
            emitter.e(adSlotHolder)
            emitter.onComplete()
        }
    }

    private class PostAdError(private val emitter: Mb.e_2<AdSlotHolder>) : sb.e_2<Throwable?> {
        override fun accept(throwable: Throwable?) {
            val logger = AdMetricsReporter.logger
            // Logs only when the reporter's logger is enabled, then forwards the error.
            if (logger.isEnabled) {
                Log.d(
                    if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                    "promoted content FSA failed to load, dropping promoted content"
                )
            }
            emitter.onError(throwable!!)
        }
    }
}
