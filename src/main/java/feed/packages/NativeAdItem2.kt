/*
 * Builds and binds a feed-package view holder that shows one native ad. The factory creates a
 * ConstructedNativeAdView and, for DFP ads, wraps it in a NativeAdView; the wrapper then becomes
 * the holder's root view. bind takes the ad from the package item, attaches any GAM native ad to
 * the wrapper, reports the view to the listener, fills the ad view, and hooks its tap and session
 * callbacks to the listener.
 */
package feed.packages

import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.core.R
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.service.Section

/**
 * A [PackageItemViewHolder] for native ads.
 */
class NativeAdItem2 private constructor(
    private val adItemView: ConstructedNativeAdView,
    private val nativeAdView: NativeAdView?,
    private val adEventHandler: SectionPageView.AdEventListener
) : PackageItemViewHolder(nativeAdView ?: adItemView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // Only ad package items may be bound here; any other PackageItem makes this cast throw.
        val ad = (packageItem as AbstractAdItem<*>).adHolder.ad

        val item = ad.item!!
        // With no refersTo, the bind stops here, so no view is reported and the ad view keeps its
        // old content.
        val refersTo = item.refersTo ?: return

        // If this is a GAM ad, attach it to the ad view.
        item.dfpUnifiedNativeAd?.let { nativeAd ->
           nativeAdView?.setNativeAd(nativeAd)
        }

        // itemView is the NativeAdView wrapper when one exists, otherwise the ad view itself.
        adEventHandler.onAdViewed(ad, itemView)

        adItemView.bind(item, section)

        // No tap listener is set when a wrapper exists or the ad is a DFP custom template.
        if (nativeAdView != null || refersTo.isDfpCustomTemplateAd) {
            // DFP ads handle taps themselves.
        } else {
            adItemView.setOnClickListener { adEventHandler.onAdLoaded(ad) }
        }

        adItemView.onSessionBegun = { adEventHandler.onAdFailed(ad) }
        adItemView.onSessionEnded = { adEventHandler.onAdDismissed(ad) }
    }

    companion object Factory {

        fun create(parent: ViewGroup, adEventHandler: SectionPageView.AdEventListener, isDfp: Boolean, maxHeight: Int?): NativeAdItem2 {
            val horizontal = parent.context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            val vertical = parent.context.resources.getDimensionPixelSize(R.dimen.spacing_12)

            val view = ConstructedNativeAdView.create(parent.context,
                R.layout.constructed_native_ad_item_ngl, true, maxHeight = maxHeight)

            // Padding goes on only one view, the inner ad view for non-DFP ads or the wrapper for
            // DFP ads, so it is never applied twice; the bottom padding reuses the horizontal
            // spacing.
            if (!isDfp) {
                view.setPadding(horizontal, vertical, horizontal, horizontal)
            }

            val nativeAdView = if (isDfp) {
                view.wrapInNativeAdView().apply {
                    setPadding(horizontal, vertical, horizontal, horizontal)
                }
            } else null

            return NativeAdItem2(view, nativeAdView, adEventHandler)
        }
    }
}
