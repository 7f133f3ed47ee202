package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * An ad in a section: either the ad server's own ad item (its picture, title and sponsor, on an
 * ad page: [bindAsItem]) or a won ad-manager banner ([setPublisherAdView], the view of an
 * "mraid-adx" item). [flipping]: the banner is shown on a flipped page, centred in it, rather
 * than in a scrolling list at its own height.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_ad_content, this, true)
    }

    private val bannerContainer: FrameLayout = findViewById(R.id.item_ad_banner_container)
    private val content: View = findViewById(R.id.item_ad_content)
    private val image: FLMediaView = findViewById(R.id.item_ad_image)
    private val title: TextView = findViewById(R.id.item_ad_title)
    private val sponsor: TextView = findViewById(R.id.item_ad_sponsor)
    private val buttons: AdButtonGroup = findViewById(R.id.item_ad_buttons)

    private var adHolder: AdMetricsReporter.AdSlotHolder? = null
    private var fromBriefing = false
    private var publisherAdView: AdManagerAdView? = null

    /** The ad whose video this view plays when the ad has one (set for ad pages); its buttons act for it. */
    var videoInfo: Ad? = null
        set(value) {
            field = value
            if (value != null) buttons.setVideoInfo(value)
        }

    var flipping: Boolean = false
        set(value) {
            field = value
            (bannerContainer.layoutParams as LayoutParams).gravity = if (value) Gravity.CENTER else Gravity.TOP or Gravity.CENTER_HORIZONTAL
            bannerContainer.layoutParams.height = if (value) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            bannerContainer.requestLayout()
        }

    /** The ad was loaded for the briefing view: its metrics say so. */
    fun setFromBriefing(fromBriefing: Boolean) {
        this.fromBriefing = fromBriefing
    }

    /** Shows the won banner [adView] in place of the ad item's own content. */
    fun setPublisherAdView(adView: AdManagerAdView) {
        publisherAdView = adView
        (adView.parent as? ViewGroup)?.removeView(adView)
        bannerContainer.removeAllViews()
        bannerContainer.addView(adView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        bannerContainer.visibility = View.VISIBLE
        content.visibility = View.GONE
    }

    /** Binds [item] (the ad's item) in [section]; [parentSection] is where the section was opened from. */
    fun setItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section != null) bind(parentSection, section, item)
    }

    /**
     * Shows the ad of [adHolder] as an item of its own page in [section]; a full page ad (no item)
     * shows its picture that fits the page, with its buttons over it.
     */
    fun bindAsItem(section: Section, adHolder: AdMetricsReporter.AdSlotHolder?) {
        this.adHolder = adHolder
        val asset = adHolder?.asset
        if (adHolder != null && adHolder.ad.item == null && asset?.url != null) {
            content.visibility = View.VISIBLE
            bannerContainer.visibility = View.GONE
            title.visibility = View.GONE
            sponsor.visibility = View.GONE
            ImageManager.newRequestBuilder(context).withImageUrl(asset.url!!).intoMediaView(image)
            buttons.setButtons(section, adHolder.ad.button_info, adHolder.ad.click_tracking_urls)
            buttons.visibility = View.VISIBLE
        }
        adHolder?.ad?.item?.let { bind(null, section, it) }
    }

    override fun onBind(section: Section, item: FeedItem) {
        // A won banner, or a full page ad's picture (its page's item is a stand-in without one), stays as it is.
        if (publisherAdView != null || adHolder?.asset != null) return
        content.visibility = View.VISIBLE
        bannerContainer.visibility = View.GONE
        showImage(image, item.availableImage)
        showText(title, item.title)
        showText(sponsor, item.sponsoredBy ?: item.advertiserName)
        tag = item
        content.setOnClickListener {
            val ad = adHolder?.ad
            AdMetricsReporter.trackClicks(ad?.click_tracking_urls, ad)
            performClick()
        }
    }

    /** Pauses the won banner (its rich media creative) while its page is off screen or torn down. */
    fun pauseMraid() {
        publisherAdView?.pause()
    }

    /** A banner takes its own taps; the ad item's content reports them and opens the item. */
    override fun isSelectable(): Boolean = publisherAdView == null
}
