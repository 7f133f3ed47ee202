/*
 * Builds the feed view for a native ad: a ConstructedNativeAdView, wrapped in a hidden
 * NativeAdView when the ad is a unified native ad, with the outermost view returned from getView.
 * bind passes the ad data to the inner view and sets click handling and the page offset and
 * session callbacks. It also rebuilds the viewability tracker and starts open measurement for
 * qualifying custom format ads. Page offset changes then drive the tracker, and session start
 * reveals the wrapper and reports impressions. destroy releases the tracker and the ad objects,
 * and it is safe to call before any bind.
 */
package flipboard.gui.section.item

import app.ads.VerifiedNativeAd
import ads.CrashReporter
import ads.getActivity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.Section

class NativeAdItemView(private val context: Context, isDfpUnifiedNativeAd: Boolean) : StatusItemViewContract {

    /**
     * Holds the NativeAdView wrapper when one exists, otherwise pagerView; this is the view hosts
     * place on screen and that open measurement observes.
     */
    private val rootView: ViewGroup
    private val pagerView: ConstructedNativeAdView
    private val nativeAdView: NativeAdView?
    private var viewabilityTracker: VerifiedNativeAd? = null
    private val itemSpace: Int
    private val itemSpaceOverflow: Int
    /**
     * Holds the last visibility reported by pagerView, so onVisibilityChanged can react only to
     * transitions.
     */
    private var isVisibleToUser: Boolean = false
    private lateinit var adItem: FeedItem

    init {
        this.itemSpace = context.getResources().getDimensionPixelSize(R.dimen.item_space)
        this.itemSpaceOverflow = context.getResources().getDimensionPixelSize(R.dimen.item_space_overflow)
        this.pagerView = ConstructedNativeAdView.create(context, R.layout.constructed_native_ad_item, false, true).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // Padding goes on whichever view is outermost, either here or on the wrapper below, so
            // it is never applied twice.
            if (!isDfpUnifiedNativeAd) {
                setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
            }
        }

        this.nativeAdView = if (isDfpUnifiedNativeAd) {
            (pagerView.wrapInNativeAdView()).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverflow)
                // The wrapper stays hidden until onSessionBegun makes it visible.
                visibility = View.GONE
            }
        } else null

        this.rootView = if (nativeAdView != null) nativeAdView else pagerView
    }

    private fun formatAssetText(nativeCustomFormatAd: NativeCustomFormatAd, assetName: String) =
            "$assetName : ${nativeCustomFormatAd.getText(assetName)}"

    override fun getView(): ViewGroup {
        return rootView
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return adItem
    }

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns before adItem is set, so getItem still throws if no earlier bind
        // succeeded.
        if (item == null) return
        adItem = item
        // An item without refersTo keeps adItem but binds nothing else.
        val refersTo = item.refersTo ?: return

        // Bind DFP Unified view
        adItem.dfpUnifiedNativeAd?.let {
            nativeAdView?.setNativeAd(it)
        }

        pagerView.bind(adItem, section)

        // Unified and custom template ads get no click listener here; all other ads open the
        // click-through of refersTo and fire its click trackers.
        if (nativeAdView != null || refersTo.isDfpCustomTemplateAd) {
            pagerView.setOnClickListener(null)
        } else {
            pagerView.setOnClickListener { onAdClicked(section, refersTo, it) }
        }

        pagerView.onPageOffsetChanged = { show: Boolean -> onVisibilityChanged(show) }
        pagerView.onSessionBegun = { onSessionBegun() }

        // Any tracker from a previous bind is released before a new one is created.
        viewabilityTracker?.release()
        viewabilityTracker = null

        // Every sub type except the two named gets a tracker; a null flintAd also passes this
        // check, but initViewabilityTracker then creates nothing.
        if (adItem.flintAd?.sub_type != "facebook" &&
                adItem.flintAd?.sub_type != "native_adx"
        )
            initViewabilityTracker()

        val customFormatId = adItem.dfpNativeCustomTemplateAd?.customFormatId
        // Open measurement starts only when a custom format id is present and differs from the
        // single id excluded here.
        if (customFormatId != null && customFormatId != "11863818") {
            try {
                // The flag is set before start, so it stays true even if setView or start throws.
                adItem.flintAd?.gamOmStarted = true

                adItem.dfpNativeCustomTemplateAd?.displayOpenMeasurement?.let { omSdk ->
                    omSdk.setView(rootView)
                    omSdk.start()
                }
            } catch (e: Exception) {
                // The non-fatal log lists each asset as "name : text", joins them with "-", and
                // appends " - " and the format id.
                adItem.dfpNativeCustomTemplateAd?.let { customTemplateAd ->
                    CrashReporter.logNonFatal(e,
                            customTemplateAd.availableAssetNames?.joinToString("-") { assetName -> formatAssetText(customTemplateAd, assetName) } +
                                    " - " + customTemplateAd.customFormatId)
                }
            }
        }
    }

    /** The ad is let go of: its viewability tracking stops and the ad network's ad is released. */
    fun destroy() {
        viewabilityTracker?.release()
        viewabilityTracker = null
        nativeAdView?.destroy()
        // The guard is needed because destroy may run before any bind has set adItem.
        if (::adItem.isInitialized) {
            adItem.dfpUnifiedNativeAd?.destroy()
        }
    }

    override fun isSelectable(): Boolean {
        return false
    }

    private fun onAdClicked(section: Section?, contentItem: FeedItem, view: View) {
        AdMetricsReporter.openClickThrough(getActivity(pagerView), section, contentItem.flintAd, contentItem.sourceURL)
        AdMetricsReporter.trackClicks(contentItem.clickTrackingUrls, contentItem.flintAd)
    }

    private fun onVisibilityChanged(visible: Boolean) {
        // Without a tracker, only the flag is updated. Hidden to visible shows the tracker;
        // visible to hidden releases it and builds a fresh one for the next appearance.
        viewabilityTracker?.let { tracker ->
            if (!isVisibleToUser && visible) {
                // Visible
                tracker.pause()
                tracker.show()
            } else if (isVisibleToUser && !visible) {
                // Invisible
                tracker.release()
                initViewabilityTracker()
            }
        }
        isVisibleToUser = visible
    }

    private fun onSessionBegun() {
        nativeAdView?.visibility = View.VISIBLE
        // An impression is reported here only for custom template ads that also carry a flintAd.
        if (adItem.flintAd != null) {
            if (adItem.dfpNativeCustomTemplateAd != null) {
                adItem.flintAd?.let {
                    AdMetricsReporter.reportMetric(it.impressionValue,
                            AdMetricsReporter.MetricType.IMPRESSION, it.impression_tracking_urls, it, pagerView)
                }
            }
        }
    }

    private fun initViewabilityTracker() {
        // Reset viewability tracker
        adItem.flintAd?.let {
            // A tracker is created only when verification scripts exist; otherwise the field keeps
            // its current value.
            it.vendor_verification_scripts?.let { scripts ->
                viewabilityTracker = VerifiedNativeAd.create(pagerView, context, scripts, false)
            }
        }
    }
}
