/*
 * Shows an MRAID creative inside a padded feed cell, either scaling it down to fit or filling the
 * cell for a 1x1 size. setAd binds a FeedItem once. It sizes the MraidView from the item's dp
 * size, wires callbacks for click, dial, SMS, video, expand and collapse that report metrics, and
 * then loads the item's script. onVisible reports impressions, and onHidden reports viewed time
 * and releases the WebViewNativeAd session created after load for preembedded ads. onMeasure sets
 * contentWidth and contentHeight, and onLayout reads them to centre the creative.
 */
package flipboard.gui

import listeners.AdSessionListener
import ads.ActivityNavigator
import ads.VisibilityTracker
import ads.ItemListUtils
import ads.getActivity
import app.ads.WebViewNativeAd
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import util.DeviceInfo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import kotlin.math.min

class MraidAdItemView(context: Context, private val maxHeight: Int?) : AdItemViewBase(context), VisibilityTracker.VisibilityListener, AdSessionListener, flipboard.gui.section.item.StatusItemViewContract {

    private val mraidView by bindView<MraidView>(this, R.id.homescreen_mraid_ad_container)
    /**
     * This is set only by setAd with a non-null item. trackContentClick, onHidden and onVisible
     * read it directly, so they need an item to be bound first; getItem checks before reading.
     */
    private lateinit var contentItem: FeedItem
    /**
     * onMeasure writes this and contentHeight, and onLayout reads both to centre the creative.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    /**
     * This is set at the end of setAd, so every later bind returns early and the creative is
     * loaded once per view.
     */
    private var adBound = false
    /**
     * The loaded callback invokes this after it has scheduled any session creation.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /** The ad sits on a light page: its cell gets the page's light background instead of none. */
    var lightBackground: Boolean = false
        set(value) {
            field = value
            if (value) setBackgroundColor(ui.ViewUtils.getColor(context, R.color.white)) else background = null
        }
    lateinit var adManager: AdMetricsReporter
    /**
     * This is created on the main thread after load, only for preembedded flint ads. It is handed
     * to trackImpression and released and cleared in onHidden.
     */
    private var mraidSession: WebViewNativeAd? = null

    // A 1x1 ad size means the ad fills all of the available space
    private var isFixedSize = false

    private val impressionTracker: VisibilityTracker = VisibilityTracker(this)

    init {
        inflate(context, R.layout.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // setAd removes this padding for 1x1 ads.
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.spacing_20)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_32)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
    }

    private fun trackContentClick() {
        // The click URLs are reported with the flint and DFP ad data under a fixed tag. Every
        // native feature callback calls this first.
        val clickTrackingURLs = contentItem.clickTrackingUrls
        val flintAd = contentItem.flintAd
        val dfpNativeCustomTemplateAd = contentItem.dfpNativeCustomTemplateAd
        AdMetricsReporter.trackClick(clickTrackingURLs, flintAd, dfpNativeCustomTemplateAd, "celtraTag")
    }

    override fun setActive(active: Boolean): Boolean {
        impressionTracker.setActive(active)
        // The requested state is returned unchanged.
        return active
    }

    override fun onHidden(timeSpentMillis: Long) {
        // Viewed time is reported only when the item has a viewed metric value.
        contentItem.getAdMetricValues()?.viewed?.let { viewed ->
            AdMetricsReporter.reportViewed(viewed, timeSpentMillis, null, null, true)
        }
        mraidSession?.release()
        mraidSession = null
    }

    override fun onVisible() {
        mraidSession?.pause()
        // Only items with a flintAd report impressions. The current session, possibly null, is
        // passed along.
        contentItem.flintAd?.let { flintAd ->
            adManager.trackImpression(flintAd, flintAd.impression_tracking_urls, AdMetricsReporter.MetricType.IMPRESSION, mraidSession, this)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // These two values remove only the right and bottom padding. The left and top padding are
        // subtracted in the centring formulas below.
        val availWidth = right - left - paddingRight
        val availHeight = bottom - top - paddingBottom

        // Example: width 1000, padding 32 per side and content 600 give availWidth 968 and
        // childLeft 32 + (968 - 32 - 600) / 2 = 200, which leaves 200 px on each side.
        val childLeft = paddingLeft + (availWidth - paddingLeft - contentWidth) / 2
        val childTop = paddingTop + (availHeight - paddingTop - contentHeight) / 2
        AdItemViewBase.layoutFromTop(mraidView, childTop, childLeft, availWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, specHeightMeasureSpec: Int) {
        // Override the defined height for the case where we compute the height for scaling down
        val heightMeasureSpec =
            maxHeight?.let { if (isFixedSize) specHeightMeasureSpec else MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST) } ?: specHeightMeasureSpec

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // A fixed-size ad fills the spec size exactly, and the cell takes the spec height, since
        // setAd has already zeroed the padding.
        val size: Int = if (isFixedSize) {
            contentWidth = widthSize
            contentHeight = heightSize
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            )
            heightSize
        } else {
            val maxWidth = widthSize - paddingLeft - paddingRight
            val maxHeight = heightSize - paddingTop - paddingBottom
            val adWidth = mraidView.layoutParams.width
            val adHeight = mraidView.layoutParams.height

            // With an unbounded height the creative fits the width. Otherwise a landscape ad fits
            // the width if its width-fitted height stays under maxHeight, and any other ad fits
            // the height. The result is capped at 1, so the creative is never enlarged. Example: a
            // 1200x600 ad with maxWidth 936 and maxHeight 800 fits the width, since 600 * 0.78 =
            // 468 < 800, so the scale is 0.78.
            val scale = min(
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    maxWidth.toFloat() / adWidth
                } else {
                    if (adWidth > adHeight && maxHeight.toFloat() > adHeight.toFloat() * (maxWidth.toFloat() / adWidth.toFloat())) {
                        maxWidth.toFloat() / adWidth
                    } else {
                        maxHeight.toFloat() / adHeight
                    }
                },
                1f
            )

            // Scaling pivots on the view's centre. The translation by half the size change moves
            // the scaled image to the layout origin. Example: width 1200 at 0.78 gives
            // contentWidth 936 and translationX -132.
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            contentWidth = (adWidth * scale).toInt()
            contentHeight = (adHeight * scale).toInt()
            mraidView.translationX = (contentWidth - adWidth).toFloat() / 2f
            mraidView.translationY = (contentHeight - adHeight).toFloat() / 2f

            // The creative is measured at its unscaled size, because scaling only changes how it
            // is drawn.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY)
            )

            // The cell height is the scaled height plus the vertical padding. The width always
            // takes the spec size.
            paddingTop + contentHeight + paddingBottom
        }
        setMeasuredDimension(widthSize, size)
    }

    fun setAd(contentItem: FeedItem?) {
        if (adBound) {
            return
        }

        // A null item leaves adBound false, so a later call can still bind.
        this.contentItem = contentItem ?: return

        // A 1x1 size marks the ad as fixed size. Without a size, the layout params and isFixedSize
        // keep their current values.
        contentItem.size?.let { size ->
            isFixedSize = size.width == 1 && size.height == 1
            mraidView.layoutParams.also { lp ->
                lp.width = DeviceInfo.dpToPx(size.width, getActivity())
                lp.height = DeviceInfo.dpToPx(size.height, getActivity())
            }
        }

        if (isFixedSize) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(ItemListUtils::buildUserAgent)
        // Of the native features, only TEL and SMS are declared as supported.
        mraidView.setSupportedFeatures(setOf(MraidView.MraidFeature.TEL, MraidView.MraidFeature.SMS))
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackContentClick()
            AdMetricsReporter.openClickThrough(getActivity(), null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackContentClick()
            // ACTION_DIAL opens the dialer with the number and does not place the call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            getActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackContentClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            getActivity().startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackContentClick()
            // The video URL is wrapped in a new video FeedItem that uses the URL as both id and
            // source. It is stamped with the current time and opened with the "layout" source.
            val feedItem = FeedItem()
            feedItem.id = url
            feedItem.sourceURL = url
            feedItem.type = "video"
            feedItem.dateCreated = System.currentTimeMillis()
            ActivityNavigator.openFeedItem(getActivity(), feedItem, "layout")
        }

        // While the ad is expanded, back presses go to the MraidView and are reported as consumed.
        // The listener is added on expand and removed on close.
        val backPressedListener = FlipboardActivity.OnBackPressedListener {
            mraidView.onBackPressed()
            true
        }
        mraidView.setMraidViewLoaded {
            if (contentItem.flintAd?.opensdk_preembedded == true) {
                FlipboardManager.getInstance().runOnMainThread {
                    mraidSession = WebViewNativeAd.create(mraidView.webView)
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdMetricsReporter.trackMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)
            getActivity().addOnBackPressedListener(backPressedListener)
        }
        mraidView.setMraidViewClosed {
            AdMetricsReporter.trackMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)
            getActivity().removeOnBackPressedListener(backPressedListener)
        }

        // When there is no flintAd, the preembedded flag defaults to false.
        mraidView.load(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)

        // The ad is marked bound only after all callbacks are wired and the load has started.
        adBound = true
    }

    override fun getView(): android.view.View = this

    /**
     * This returns null until setAd has bound an item.
     */
    override fun getItem(): FeedItem? = if (::contentItem.isInitialized) contentItem else null

    override fun setTopOffset(topOffset: Int): Boolean = false

    /** A page binds the ad's item: the creative is loaded for it (once; see [setAd]). */
    override fun bind(section: flipboard.service.Section?, contentSection: flipboard.service.Section?, item: FeedItem?) {
        setAd(item)
    }

    override fun isSelectable(): Boolean = false

    fun reloadMraid() {
        mraidView.reload()
    }

    /** Tears the creative down when its ad slot goes (AdSlotHolder.destroyAd). */
    fun destroyMraid() {
        mraidView.destroy()
    }
}
