/*
 * Renders a sponsored feed item, either a DFP unified native or custom-format ad or another native
 * ad, by filling headline, excerpt, media, logo, AdChoices and footer views in bind. bind has to
 * run first: it sets the lateinit items and the visibilities that onMeasure, onLayout and
 * wrapInNativeAdView read. onMeasure stacks the attribution rows, the media and the excerpt inside
 * an optional height cap and computes collapseDistance. onLayout places the children and derives
 * the offsets and scales that applyCollapsePercent uses when the floater from toFloater shrinks
 * the card into a compact row with a dismiss button. Visibility callbacks pause and resume DFP
 * video, report viewed time and fire the session callbacks.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import listeners.AdSessionListener
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import ads.CustomFormatAds
import ads.ActivityNavigator
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.CollapsibleFloater
import flipboard.gui.FLMediaView
import flipboard.gui.FloaterPositionListener
import flipboard.gui.section.AuthorTextBuilder
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.util.ImageManager
import utils.inverseLerp
import utils.lerp
import ads.reporting.AdTrackingHelper
import ui.ViewUtils
import ads.VisibilityTracker
import ads.getActivity
import kotlin.math.roundToInt

/**
 * Native ad item view for DFP and constructed ads. It can be wrapped in a [NativeAdView] and collapsed
 * into a floater through [toFloater].
 */
class ConstructedNativeAdView(
    context: Context,
    layoutResId: Int,
    private val sponsoredSlugOnTop: Boolean,
    private val maxHeight: Int?
) : AdItemViewBase(context), AdSessionListener, VisibilityTracker.VisibilityListener {
    /**
     * Both are set by bind. adItem holds the DFP ad objects and flintAd, and contentItem, the item
     * it refers to, supplies text, images and click URLs. Because they are lateinit, any click or
     * visibility handler that reads them before the first bind throws.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem

    /**
     * Acts as a floor for the media aspect ratio. bind sets it to 1.0 for non-video custom-format
     * ads that have a maxHeight; otherwise it is 0, which leaves the computed ratio unchanged.
     */
    private var minAspectRatio = 0f
    /**
     * Selects the 1.77 fallback instead of 1.91 when bind finds no usable media aspect ratio.
     */
    private var hasVideo = false
    // the excerpt's visibility before onMeasure hid it for lack of room, or null when it is not hidden
    private var excerptVisibilityBeforeMeasure: Int? = null

    // the NativeAdView wrapping this view, once it has been created
    private var nativeAdView: NativeAdView? = null

    ///////////////////////////////////////// collapsing variables /////////////////////////////////////////
    private var videoPlaying = false
    /**
     * setActive calls this with the active flag. onVisible and onHidden call the two session
     * callbacks below; all three default to doing nothing.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {
    }
    var onSessionBegun: () -> Unit = { }
    var onSessionEnded: () -> Unit = {}
    /**
     * Receives the ad's flintAd position when the dismiss button is tapped or a bound video ends.
     */
    private var floaterDismissListener: FloaterPositionListener? = null
    /**
     * Set in onMeasure to the y at which the collapsed row sits; the floater exposes it as its
     * collapse distance.
     */
    private var collapseDistance = 0
    /**
     * Starts at 0, so a first applyCollapsePercent(0f) returns early and changes nothing.
     */
    private var lastCollapsePercent = 0f
    /**
     * These offsets come from final child positions in onLayout and are read only by
     * applyCollapsePercent; collapsing before the first layout uses zeros.
     */
    private var imageTopOffset = 0f
    private var ctaBottomOffset = 0f
    private var overflowBottomOffset = 0f
    private var sponsoredTranslationX = 0f
    private var sponsoredTranslationY = 0f
    private var controlsTranslation = 0f

    /**
     * Initializers run in declaration order, so the layout has to be inflated here, before the
     * findViewById properties below. If this block moved below them, those lookups would find no
     * children.
     */
    init {
        View.inflate(context, layoutResId, this)
        setBackgroundColor(ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
    }

    private val headlineView: TextView = findViewById<TextView>(R.id.constructed_native_ad_title)
    private val promotedTextView: TextView = findViewById<TextView>(R.id.constructed_native_ad_promoted_text)
    private val ctaView: TextView = findViewById<TextView>(R.id.constructed_native_ad_call_to_action)
    private val overflowButton: View = findViewById(R.id.constructed_native_ad_overflow_button)
    private val imageView: FLMediaView = findViewById<FLMediaView>(R.id.constructed_native_ad_image)
    private val excerptView: TextView = findViewById<TextView>(R.id.constructed_native_ad_excerpt)
    private val advertiserView: TextView = findViewById<TextView>(R.id.constructed_native_ad_advertiser)
    private val dfpWrapper: View = findViewById<View>(R.id.constructed_native_ad_dfp_wrapper)
    private val dfpMediaView = findViewById<MediaView>(R.id.constructed_native_ad_dfp_mediaview)

    private val choicesContainer = findViewById<ViewGroup>(R.id.constructed_native_ad_choices_container)
    private val publisherLogoContainer: View = findViewById<View>(R.id.constructed_native_ad_publisher_logo_container)
    private val publisherLogo = findViewById<ImageView>(R.id.constructed_native_ad_publisher_logo)
    private val playButton = findViewById<ImageView>(R.id.dfp_mediaview_play_button)
    private val muteButton = findViewById<ImageView>(R.id.dfp_mediaview_mute_button)
    /**
     * Starts hidden and fully transparent; applyCollapsePercent fades it in only during the last
     * tenth of the collapse.
     */
    private val dismissButton: View = findViewById<View>(R.id.persistent_video_ad_dismiss)
        .apply {
            visibility = View.INVISIBLE
            alpha = 0f
            setOnClickListener(this@ConstructedNativeAdView::onDismissClicked)
        }

    private val backgroundView: View = findViewById<View>(R.id.constructed_native_ad_background)

    /**
     * Built in code once and reused across binds; bind detaches it from choicesContainer before
     * adding it again.
     */
    private val adChoicesIcon = ImageView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            resources.getDimensionPixelSize(R.dimen.ad_choices_icon_width),
            resources.getDimensionPixelSize(R.dimen.ad_choices_icon_height)
        )
        setOnClickListener(this@ConstructedNativeAdView::onAdChoicesClicked)
    }

    /**
     * Gap used in onLayout when fitting the CTA, overflow button and slug beside the half-size
     * media.
     */
    private val spacingPx = resources.getDimensionPixelSize(R.dimen.spacing_16)
    private val visibilityTracker: VisibilityTracker = VisibilityTracker(this)

    /**
     * Gates the video pause and resume in onHidden and onVisible; create sets it, with false as
     * its default there. shouldResumeVideo starts true, so the first onVisible starts playback
     * when handling is on.
     */
    private var shouldHandleVideoPlayAndPause = true
    var shouldResumeVideo = true

    /**
     * Width divided by height; 0 means unknown and makes getImageOrVideoAspectRatio fall back to a
     * default.
     */
    private var imageAspectRatio = 1.91f
    private var ctaScale = 1f
    private var overflowScale = 1f
    private var sponsoredScale = 1f
    /**
     * Read once at construction. bind uses it to show or hide the overflow button, and onLayout
     * uses it to shift the CTA inward by the button's width.
     */
    private val overflowEnabled = AdTrackingHelper.isAdReportButtonEnabled()

    private fun onAdChoicesClicked(view: View) {
        // Opens the AdChoices URL of the bound content item through AdMetricsReporter.
        AdMetricsReporter.openClickThrough(view.getActivity(), null, contentItem.flintAd, contentItem.adChoicesClickUrl)
    }

    /**
     * Leaves GONE views alone, so a collapse never reveals a view that bind hid. Alpha 0 turns a
     * view INVISIBLE, which keeps its layout space but stops it taking touches.
     */
    private fun applyAlphaAndVisibility(view: View, alpha: Float) {
        if (view.visibility != View.GONE) {
            view.alpha = alpha
            view.visibility = if (alpha == 0.0f) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Custom controls are shown only when the controller reports them enabled; otherwise the play
     * and mute buttons stay GONE as bind left them.
     */
    private fun bindVideoController(videoController: VideoController) {
        val previewMute = videoController.isCustomControlsEnabled
        if (previewMute) {
            muteButton.visibility = View.VISIBLE
            muteButton.setOnClickListener { onMuteClicked(videoController) }
            playButton.visibility = View.VISIBLE
            playButton.setOnClickListener { onPlayPauseClicked(videoController) }
        }
        // Keeps videoPlaying and the play/pause icon in step with the player. A finished video
        // also reports the ad position to the floater listener, the same way a dismiss tap does.
        videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
            override fun onVideoEnd() {
                videoPlaying = false
                playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.ic_play))
                val adPosition = adItem.flintAd?.position
                adPosition?.let {
                    floaterDismissListener?.onFloaterMoved(it)
                }
                super.onVideoEnd()
            }

            override fun onVideoPause() {
                videoPlaying = false
                playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.ic_play))
                super.onVideoPause()
            }

            override fun onVideoPlay() {
                videoPlaying = true
                playButton.setImageDrawable(ViewUtils.getDrawable(context, R.drawable.ic_pause))
                super.onVideoPlay()
            }

            override fun onVideoStart() {
                videoPlaying = true
                super.onVideoStart()
            }
        })
    }

    private fun onMuteClicked(videoController: VideoController) {
        val wasMuted = videoController.isMuted
        // The icon shows the new state: if the video was muted, the icon becomes sound-on and the
        // controller is told mute(false).
        muteButton.setImageDrawable(ViewUtils.getDrawable(context, if (wasMuted) R.drawable.ic_sound_on else R.drawable.ic_sound_off))
        videoController.mute(!wasMuted)
    }

    private fun onPlayPauseClicked(videoController: VideoController) {
        // Relies on videoPlaying being kept current by the lifecycle callbacks set in
        // bindVideoController.
        if (videoPlaying) {
            videoController.pause()
        } else {
            videoController.play()
        }
    }

    /**
     * Maps a collapse fraction from 0 (expanded) to 1 (collapsed) onto view properties. Top fields
     * fade over 0 to 0.1, controls are visible only near either end, and positions switch at 0.5.
     */
    private fun applyCollapsePercent(collapsePercent: Float) {
        // Skipping repeated values avoids rewriting every property on each scroll frame with the
        // same fraction.
        if (lastCollapsePercent == collapsePercent) return
        lastCollapsePercent = collapsePercent

        // The media scale follows the fraction between 1.0 and 0.5, which matches the half media
        // height that onMeasure subtracts for collapseDistance.
        val scale = lerp(collapsePercent, 1.0f, 0.5f)
        // the top fields fade out during the first tenth of the collapse
        val topFields_alpha = 1.0f - inverseLerp(collapsePercent.coerceAtMost(0.1f), 0.0f, 0.1f)
        // the dismiss button fades in during the last tenth of the collapse
        val dismissAndSpons_alpha = inverseLerp(collapsePercent.coerceAtLeast(0.9f), 0.9f, 1.0f)
        // The slug, CTA and overflow button use the top-field fade near 0 and the dismiss fade
        // near 1, and are fully transparent between them. For example, at 0.5 their alpha is 0,
        // because the clamped inputs stay fixed outside each tenth.
        val controls_alpha = when {
            collapsePercent in 0f..0.1f -> topFields_alpha
            collapsePercent in 0.9f..1f -> dismissAndSpons_alpha
            else -> 0.0f
        }

        // Scales around the top-left pivot set in onMeasure and moves the media down by the
        // fraction of imageTopOffset, so at 1 its top reaches the collapse line.
        fun applyImageCollapse() {
            dfpWrapper.scaleX = scale
            dfpWrapper.scaleY = scale
            dfpWrapper.translationY = imageTopOffset * collapsePercent
        }

        // fade out the top fields
        applyAlphaAndVisibility(headlineView, alpha = topFields_alpha)
        applyAlphaAndVisibility(excerptView, alpha = topFields_alpha)
        applyAlphaAndVisibility(publisherLogoContainer, alpha = topFields_alpha)
        applyAlphaAndVisibility(advertiserView, alpha = topFields_alpha)

        // The slug jumps between its original spot and its collapsed spot beside the dismiss
        // button at 0.5, while controls_alpha is 0, so the jump is not seen.
        fun applySponsorSlugCollapse() {
            promotedTextView.translationX = if (collapsePercent <= 0.5f) 0f else sponsoredTranslationX
            promotedTextView.translationY = if (collapsePercent <= 0.5f) 0f else sponsoredTranslationY
            promotedTextView.scaleX = if (collapsePercent <= 0.5f) 1f else sponsoredScale
            promotedTextView.scaleY = if (collapsePercent <= 0.5f) 1f else sponsoredScale
            promotedTextView.alpha = controls_alpha
        }

        // A CTA hidden by bind stays untouched; otherwise it drops to the bottom edge past 0.5 and
        // uses the scale computed in onLayout.
        fun applyCtaCollapse() {
            if (ctaView.visibility == View.GONE) return

            ctaView.translationY = if (collapsePercent <= 0.5f) 0f else ctaBottomOffset
            ctaView.scaleX = ctaScale
            ctaView.scaleY = ctaScale
            ctaView.alpha = controls_alpha
        }

        fun applyOverflowCollapse() {
            overflowButton.translationY = if (collapsePercent <= 0.5f) 0f else overflowBottomOffset
            overflowButton.scaleX = overflowScale
            overflowButton.scaleY = overflowScale
            overflowButton.alpha = controls_alpha
        }

        applyImageCollapse()
        applySponsorSlugCollapse()
        applyCtaCollapse()
        applyOverflowCollapse()

        // Play and mute move smoothly with the fraction, reaching controlsTranslation at 1 so they
        // stay on the bottom of the shrinking media.
        if (playButton.visibility != View.GONE) {
            playButton.translationY = controlsTranslation * collapsePercent
        }
        if (muteButton.visibility != View.GONE) {
            muteButton.translationY = collapsePercent * controlsTranslation
        }
        applyAlphaAndVisibility(dismissButton, alpha = dismissAndSpons_alpha)
    }

    private fun onDismissClicked(view: View) {
        // Does nothing when the ad has no flintAd, the position is null or no listener is set.
        adItem.flintAd?.position?.let {
            floaterDismissListener?.onFloaterMoved(it)
        }
    }

    /**
     * Opens the content's source URL, fires its click-tracking URLs, then reports the click to the
     * custom-format ad with the given asset label.
     */
    private fun performTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val activity = getActivity()
        AdMetricsReporter.openClickThrough(activity, null, adItem.flintAd, contentItem.sourceURL)
        AdMetricsReporter.trackClicks(contentItem.clickTrackingUrls, contentItem.flintAd)
        ad.performClick(clickLabel)
    }

    private fun onImageClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "image")

    private fun getImageOrVideoAspectRatio(): Float {
        // The larger of the floor and the known or default ratio wins. For example, a floor of 1.0
        // and an image ratio of 0.8 give 1.0, so the media is never taller than it is wide. A
        // ratio of 0 with video gives 1.77.
        val inputAspect = minAspectRatio
        val defaultAspect = when {
            imageAspectRatio != 0f -> imageAspectRatio
            hasVideo -> 1.77f
            else -> 1.91f
        }
        return maxOf(inputAspect, defaultAspect)
    }

    /**
     * Falls back to imageView even when it is GONE; measure and layout then work on that view.
     */
    private fun getImageOrVideoView() = dfpWrapper.takeIf { it.visibility == View.VISIBLE } ?: imageView
    private fun onLogoClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "logo")
    private fun onHeadlineClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "headline")
    private fun onCtaClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "call_to_action")
    private fun onBodyClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "body")
    private fun onAdvertiserClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "advertiser")
    /**
     * Background taps are reported with the same "headline" label as headline taps.
     */
    private fun onBackgroundClicked(ad: NativeCustomFormatAd, view: View) = performTemplateClick(ad, "headline")
    private fun onSponsoredClicked(section: Section?, item: FeedItem, view: View) {
        // Opens the report-ad menu for this item and section from the overflow button.
        AdTrackingHelper.showReportAdMenu(getActivity(), section, item, this)
    }

    private fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
        this.floaterDismissListener = listener
    }

    /** Wraps this view in a NativeAdView and registers the ad's asset views on it. */
    fun wrapInNativeAdView(): NativeAdView {
        // Removes this view's own background, since the wrapping container paints the theme color
        // and adds the padding.
        setBackgroundResource(0)

        // The container matches the parent width, wraps its height and holds this view as its only
        // child.
        val adContainer: NativeAdView = NativeAdView(context).also { it ->
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = it.context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            it.setPadding(padding, padding, padding, padding)
            it.setBackgroundColor(ViewUtils.getThemeColor(it.context, R.attr.backgroundDefault))
            it.addView(this) // wrap myself
        }

        // whitespace taps go through the background view unless they are disabled
        if (!AppSettings.getConfig().disableWhitespaceTapsInDFPNativeAds) {
            adContainer.headlineView = backgroundView
        } else {
            adContainer.headlineView = headlineView
        }
        adContainer.callToActionView = ctaView
        adContainer.bodyView = excerptView
        // The media and icon views are registered only when bind made them visible, so this has to
        // be called after bind.
        if (dfpWrapper.visibility == View.VISIBLE) {
            adContainer.mediaView = dfpMediaView
        }
        adContainer.advertiserView = advertiserView
        if (publisherLogoContainer.visibility == View.VISIBLE) {
            adContainer.iconView = publisherLogo
        }

        // Stored so that toFloater returns the wrapper rather than the bare view.
        return adContainer.also {
            nativeAdView = it
        }
    }

    fun toFloater(): CollapsibleFloater<ViewGroup> {
        return object : CollapsibleFloater<ViewGroup> {
            /**
             * Captured when the floater is created; wrapping afterwards does not change which view
             * the floater holds.
             */
            override val view: ViewGroup = nativeAdView ?: this@ConstructedNativeAdView

            override fun setCollapsePercent(collapsePercent: Float) {
                this@ConstructedNativeAdView.applyCollapsePercent(collapsePercent)
            }

            override val collapseDistance: Int
                get() = this@ConstructedNativeAdView.collapseDistance

            override fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
                this@ConstructedNativeAdView.setOnFloaterDismissListener(listener)
            }
        }
    }

    override fun setActive(active: Boolean): Boolean {
        // Forwards the active state to the visibility tracker and the page-offset callback, then
        // echoes it back.
        visibilityTracker.setActive(active)
        onPageOffsetChanged(active)
        return active
    }

    override fun onHidden(timeSpentMillis: Long) {
        // Time to pause video playback in this ad, and set a flag for resuming.
        if (shouldHandleVideoPlayAndPause) {
            val videoController = adItem.getDfpMediaContent()?.videoController
            videoController?.pause()
            if (videoPlaying) {
                shouldResumeVideo = true
            }
        }

        // Reports how long the ad was visible against the item's viewed metric, when it has one.
        contentItem.metricValues?.viewed?.let {
            AdMetricsReporter.reportMetric(it, timeSpentMillis, null, null)
        }

        onSessionEnded()
    }

    /**
     * Fills every view for one ad and resets per-item state, so the view can be bound again for
     * another ad.
     */
    fun bind(item: FeedItem, section: Section?) {
        this.adItem = item
        // With no referenced item it returns after setting adItem and leaves the views as the
        // previous bind left them.
        contentItem = item.refersTo ?: return

        // Either a unified native ad object or a custom-format content item makes this a DFP ad.
        val isDfpAd = adItem.dfpUnifiedNativeAd != null || contentItem.isDfpCustomTemplateAd
        // DFP ads show the author display name, other native ads the sponsor, and anything else
        // the text built by AuthorTextBuilder.
        val authorText: CharSequence? = when {
            isDfpAd -> {
                contentItem.authorDisplayName
            }
            item.isNativeAd -> {
                contentItem.sponsor
            }
            else -> {
                AuthorTextBuilder.getAuthorText(contentItem)
            }
        }

        // Resetting these first keeps an earlier ad's video flag or ratios from affecting this
        // one's measurement.
        minAspectRatio = 0f
        hasVideo = false
        imageAspectRatio = 1.91f
        // A null flintAd makes the comparison with false fail, so the 1.0 floor applies only when
        // the ad is known not to be video.
        if (contentItem.isDfpCustomTemplateAd && maxHeight != null && adItem.flintAd?.isDfpVideoAd == false) {
            minAspectRatio = 1.0f
        }

        ViewUtils.setTextOrGone(headlineView, contentItem.strippedTitle)
        // Clearing it keeps onMeasure from restoring a visibility recorded for a previous ad over
        // what setTextOrGone just set.
        excerptVisibilityBeforeMeasure = null
        ViewUtils.setTextOrGone(excerptView, contentItem.strippedExcerptText ?: contentItem.subtitle)
        ViewUtils.setTextOrGone(ctaView, contentItem.callToActionText)
        promotedTextView.text = context.getString(if (contentItem.isDfpCustomTemplateAd) R.string.sponsored_title else R.string.advertisement_slug)

        // Every optional view starts GONE here, and the branches below show only the ones this ad
        // supplies.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        imageView.reset()
        imageView.visibility = View.GONE
        dfpWrapper.visibility = View.GONE
        publisherLogoContainer.visibility = View.GONE
        advertiserView.visibility = View.GONE
        // The reused AdChoices icon must leave its parent first, because adding a view that
        // already has a parent throws.
        choicesContainer.removeAllViews()
        choicesContainer.visibility = View.GONE
        muteButton.visibility = View.GONE
        playButton.visibility = View.GONE
        backgroundView.visibility = View.GONE
        overflowButton.visibility = if (overflowEnabled) View.VISIBLE else View.GONE

        val contentItemImage = contentItem.availableImage

        // ellipses
        overflowButton.setOnClickListener { onSponsoredClicked(section, item, it) }

        // DFP path: unified native and custom-format ads are handled in turn, and both may apply
        // to the same item.
        if (isDfpAd) {
            ViewUtils.setTextOrGone(advertiserView, authorText)
            val unifiedNativeAd = adItem.dfpUnifiedNativeAd
            if (unifiedNativeAd != null) {
                // this code path is taken for vanilla dfp unified native ads.
                val mediaContent = unifiedNativeAd.mediaContent
                if (mediaContent != null && mediaContent.hasVideoContent()) {
                    hasVideo = true
                    bindVideoController(mediaContent.videoController)
                    dfpWrapper.visibility = View.VISIBLE
                    // Fallback chain: the media's own ratio when it is nonzero, else the item
                    // image's ratio, else 0. A 0 then becomes 1.77 in getImageOrVideoAspectRatio
                    // because hasVideo is true.
                    imageAspectRatio = mediaContent.aspectRatio.takeIf { it != 0f }
                        ?: contentItemImage?.aspectRatio()
                            ?: 0f
                } else {
                    // Non-video unified ads still show the DFP media wrapper. The ratio comes from
                    // the item image if there is one; otherwise the 1.91 reset value stays.
                    dfpWrapper.visibility = View.VISIBLE
                    if (contentItemImage != null) {
                        imageAspectRatio = contentItemImage.aspectRatio()
                    }
                }
                // The ad's icon URI, when present, fills and shows the publisher logo.
                unifiedNativeAd.icon?.uri?.let {
                    publisherLogoContainer.visibility = View.VISIBLE
                    ImageManager.newRequestBuilder(context).withImageUrl(it.toString()).intoImageView(publisherLogo)
                }
            }

            // Custom-format ads supply their assets through the item, so every tap is routed to
            // performTemplateClick with a label for the asset.
            adItem.dfpNativeCustomTemplateAd?.let { adInstance ->
                // this code path is taken for DFP custom template ads
                val mediaContent = CustomFormatAds.getMediaContent(adInstance)
                if (mediaContent?.hasVideoContent() == true) {
                    // Video media goes into the DFP media view. Otherwise the item image is shown
                    // in imageView with its own click label.
                    hasVideo = mediaContent.hasVideoContent()
                    bindVideoController(mediaContent.videoController)
                    dfpWrapper.visibility = View.VISIBLE
                    dfpMediaView.setMediaContent(mediaContent)
                    imageAspectRatio = mediaContent.aspectRatio.takeIf { it != 0f }
                        ?: contentItemImage?.aspectRatio()
                            ?: 0f
                } else if (contentItemImage != null) {
                    imageView.visibility = View.VISIBLE
                    ImageManager.newRequestBuilder(context).placeholderRes(R.drawable.light_gray_box).withImage(contentItemImage).intoMediaView(imageView)
                    imageAspectRatio = contentItemImage.aspectRatio()

                    imageView.setOnClickListener { onImageClicked(adInstance, it) }
                }
                // The author image, when present, becomes the tappable publisher logo.
                val metadataAuthorImage = contentItem.authorImage
                if (metadataAuthorImage != null) {
                    ImageManager.newRequestBuilder(context).withImage(metadataAuthorImage).intoImageView(publisherLogo)
                    publisherLogoContainer.visibility = View.VISIBLE

                    publisherLogo.setOnClickListener { onLogoClicked(adInstance, it) }
                }

                headlineView.setOnClickListener { onHeadlineClicked(adInstance, it) }
                ctaView.setOnClickListener { onCtaClicked(adInstance, it) }
                excerptView.setOnClickListener { onBodyClicked(adInstance, it) }
                advertiserView.setOnClickListener { onAdvertiserClicked(adInstance, it) }
                backgroundView.setOnClickListener { onBackgroundClicked(adInstance, it) }
            }
            // Whitespace taps need the background view visible; the config flag hides it and turns
            // them off.
            backgroundView.visibility = if (AppSettings.getConfig().disableWhitespaceTapsInDFPNativeAds) View.GONE else View.VISIBLE
        } else {
            // Non-DFP path: the item image, the AdChoices icon and the logo come straight from the
            // content item, with no template click routing.
            ViewUtils.setTextOrGone(advertiserView, authorText)
            if (contentItemImage != null) {
                imageView.visibility = View.VISIBLE
                ImageManager.newRequestBuilder(context).placeholderRes(R.drawable.light_gray_box).withImage(contentItemImage).intoMediaView(imageView)
                imageAspectRatio = contentItemImage.aspectRatio()
            }
            val adChoicesImage = contentItem.adChoicesImage
            if (adChoicesImage != null) {
                choicesContainer.visibility = View.VISIBLE
                choicesContainer.addView(adChoicesIcon)
                ImageManager.newRequestBuilder(context).withImageUrl(adChoicesImage).intoImageView(adChoicesIcon)
            }
            contentItem.logoUrl?.let {
                ImageManager.newRequestBuilder(context).withImageUrl(it).intoImageView(publisherLogo)
                publisherLogoContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun onVisible() {
        // Time to play/resume video in this ad, if necessary
        if (shouldResumeVideo && shouldHandleVideoPlayAndPause) {
            // The play request is skipped when the item has no DFP media content or the content
            // has no controller.
            adItem.getDfpMediaContent()?.videoController?.let {
                it.play()
            }
        }
        shouldResumeVideo = false

        onSessionBegun()
    }

    /**
     * Measures top to bottom: the attribution rows first, then the media from its aspect ratio
     * within the leftover height, then the excerpt in whatever lines remain.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec

        // wrap content case
        val c = maxHeight
        // A maxHeight replaces the parent's height spec with AT_MOST, so the card never grows past
        // it.
        if (c != null) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(c, MeasureSpec.AT_MOST)
        }

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val insetWidth = widthSize - paddingLeft - paddingRight
        val insetHeight = heightSize - paddingTop - paddingBottom
        // Works out the height of the headline plus the footer, plus the slug row when it sits on
        // top. The media is given whatever is left.
        val heightNeededForAttribution = run {
            // choicesContainer
            measureView(choicesContainer, widthMeasureSpec, heightMeasureSpec)
            // muteButton
            measureChildWithMargins(muteButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // playButton
            measureChildWithMargins(playButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // headline
            measureChildWithMargins(headlineView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // The headline height is passed as used height, so the footer children are measured
            // against what remains below it.
            var h = getMeasuredHeightWithMargins(headlineView)
            // publisherLogoContainer
            measureChildWithMargins(publisherLogoContainer, widthMeasureSpec, 0, heightMeasureSpec, h)

            // cta button
            measureChildWithMargins(ctaView, widthMeasureSpec, 0, heightMeasureSpec, h)
            // ellipses view
            measureChildWithMargins(overflowButton, widthMeasureSpec, 0, heightMeasureSpec, h)

            if (sponsoredSlugOnTop) {
                measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, h)
                h += getMeasuredHeightWithMargins(promotedTextView)
                // The logo, CTA and overflow button are measured first because their combined
                // width is taken from the width available to the advertiser text.
                val leftOverWidth = getMeasuredWidthWithMargins(publisherLogoContainer) + getMeasuredWidthWithMargins(ctaView) + getMeasuredWidthWithMargins(overflowButton)

                measureChildWithMargins(advertiserView, widthMeasureSpec, leftOverWidth, heightMeasureSpec, h)

                val footerHeight = maxOf(
                    getMeasuredHeightWithMargins(publisherLogoContainer),
                    getMeasuredHeightWithMargins(advertiserView),
                    getMeasuredHeightWithMargins(ctaView),
                    getMeasuredHeightWithMargins(overflowButton)
                )

                h += footerHeight
            } else {
                val leftOverWidth = getMeasuredWidthWithMargins(publisherLogoContainer) + getMeasuredWidthWithMargins(ctaView) + getMeasuredWidthWithMargins(overflowButton)
                measureChildWithMargins(advertiserView, widthMeasureSpec, leftOverWidth, heightMeasureSpec, h)
                measureChildWithMargins(promotedTextView, widthMeasureSpec, leftOverWidth, heightMeasureSpec, h)

                // The advertiser and slug are stacked, so their heights add up. For example, a
                // logo of 48, advertiser 20 plus slug 16 = 36, CTA 40 and overflow 32 give a
                // footer of 48.
                val footerHeight = maxOf(
                    getMeasuredHeightWithMargins(publisherLogoContainer),
                    getMeasuredHeightWithMargins(advertiserView) + getMeasuredHeightWithMargins(promotedTextView),
                    getMeasuredHeightWithMargins(ctaView),
                    getMeasuredHeightWithMargins(overflowButton)
                )

                h += footerHeight
            }
            h
        }

        // the image takes its aspect-ratio height, limited by the space left when the height is bounded
        val minimumImageHeight = (insetWidth / getImageOrVideoAspectRatio()).roundToInt()
        // With an unbounded height the media takes its full aspect-ratio height. Otherwise it
        // takes the smaller of that and the space left after the attribution and its margins. For
        // example, width 1000 at ratio 2.0 gives 500, while 700 inset height minus 300 attribution
        // leaves 400, so the media gets 400.
        val imageHeight = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> minimumImageHeight
            else -> ((getImageOrVideoView().layoutParams) as ViewGroup.MarginLayoutParams).let {
                minOf(insetHeight - heightNeededForAttribution - it.topMargin - it.bottomMargin, minimumImageHeight)
            }
        }
        // The media is measured EXACTLY at the full inset width and the chosen height.
        getImageOrVideoView().measure(
            MeasureSpec.makeMeasureSpec(insetWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
        )
        // register how much space the footer and image are taking up
        var heightSoFar = heightNeededForAttribution + getMeasuredHeightWithMargins(getImageOrVideoView())

        // measure the excerpt, limiting its lines to the remaining height when the height is bounded
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measureView(excerptView, widthMeasureSpec, heightMeasureSpec)
            heightSoFar += getMeasuredHeightWithMargins(excerptView)
        } else {
            val params = excerptView.layoutParams as ViewGroup.MarginLayoutParams
            // Whole lines that fit in the remaining height. For example, 130px left with 40px
            // lines gives 3 lines, and less than one line hides the excerpt.
            val numLines = (insetHeight - heightSoFar - params.topMargin - params.bottomMargin) / excerptView.lineHeight
            if (numLines < 1) {
                if (excerptView.visibility != View.GONE) {
                    // The visibility before hiding is kept so a later measure with more room can
                    // restore it.
                    excerptVisibilityBeforeMeasure = excerptView.visibility
                    excerptView.visibility = View.GONE
                }
            } else {
                // Room is back, so the visibility saved when the excerpt was hidden is restored.
                excerptVisibilityBeforeMeasure?.let {
                    excerptVisibilityBeforeMeasure = null
                    excerptView.visibility = it
                }
                excerptView.maxLines = numLines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, heightSoFar)
                heightSoFar += getMeasuredHeightWithMargins(excerptView)
            }
        }

        measureView(
            dismissButton,
            widthMeasureSpec,
            heightMeasureSpec
        )

        // resolveSize fits the content height plus padding to the spec, so a maxHeight cap limits
        // it.
        val measuredUnlimitedHeight = View.resolveSize(heightSoFar + paddingTop + paddingBottom, heightMeasureSpec)
        // The collapsed row starts where half the media height is taken off the card height. For
        // example, a 900 card with 500 media gives 650.
        collapseDistance = measuredUnlimitedHeight - (dfpWrapper.measuredHeight * 0.5f).toInt()

        // A top-left pivot lets the media shrink toward its top-left corner during a collapse.
        dfpWrapper.pivotX = 0f
        dfpWrapper.pivotY = 0f

        // These pivots put the CTA and overflow at their bottom-right corner and the slug at its
        // right middle. The width and height used are those from the latest layout pass.
        ctaView.pivotX = ctaView.width.toFloat()
        ctaView.pivotY = ctaView.height.toFloat()

        overflowButton.pivotX = overflowButton.width.toFloat()
        overflowButton.pivotY = overflowButton.height.toFloat()

        promotedTextView.pivotX = promotedTextView.width.toFloat()
        promotedTextView.pivotY = promotedTextView.height / 2f

        // The background is measured to the final height so it covers the whole card for
        // whitespace taps.
        measureView(
            backgroundView,
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(measuredUnlimitedHeight, MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(widthSize, measuredUnlimitedHeight)
    }

    /**
     * Places children in rows top-down and anchors the footer to the bottom padding edge.
     * Afterwards it records the offsets and scales that applyCollapsePercent applies.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        val w = r - l
        val right = w - paddingRight
        val h = b - t
        val bottomOffset = h - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The start edge: the right inner edge in right-to-left layouts, the left one otherwise.
        val rtlOffset = if (isRtl) right else left

        // background
        layoutFromTop(backgroundView, top, left, right, Gravity.CENTER_HORIZONTAL)

        val params = getImageOrVideoView().layoutParams as ViewGroup.MarginLayoutParams

        // tags and attribution
        if (sponsoredSlugOnTop) {
            // With the slug on top, it takes the first row with the AdChoices icon at its end, and
            // the rows below start under it.
            val y = top + layoutFromTop(promotedTextView, top, left, right, Gravity.START)
            layoutFromTop(choicesContainer, top, left + promotedTextView.measuredWidth, right, Gravity.END)
            top = y
        } else {
            // Otherwise the AdChoices icon lines up with the media's top margin, at the end edge
            // over the media's top.
            layoutFromTop(choicesContainer, top + params.topMargin, left, right, Gravity.END)
        }

        // image
        var y = top + layoutFromTop(getImageOrVideoView(), top, left, right, Gravity.CENTER_HORIZONTAL)

        // buttons on top of the media content
        layoutFromBottom(playButton, getImageOrVideoView().bottom, getImageOrVideoView().left, getImageOrVideoView().right, Gravity.START)
        // Play sits at the media's bottom start corner, with mute immediately after it.
        layoutFromBottom(muteButton, getImageOrVideoView().bottom, playButton.right, getImageOrVideoView().right, Gravity.START)

        /** CONTENT **/
        // headline and excerpt
        y += layoutFromTop(headlineView, y, left, right, Gravity.START)
        // The excerpt follows the headline; its height was already limited in onMeasure to fit
        // above the footer.
        layoutFromTop(excerptView, y, left, right, Gravity.START)

        /** ACTION **/
        // footer

        if (sponsoredSlugOnTop) {
            // The footer row is as tall as its tallest child, and each child is centered in it.
            val footerTop = bottomOffset - maxOf(
                getMeasuredHeightWithMargins(publisherLogoContainer),
                getMeasuredHeightWithMargins(advertiserView),
                getMeasuredHeightWithMargins(ctaView),
                getMeasuredHeightWithMargins(overflowButton)
            )

            val x = rtlOffset + layoutFromStart(publisherLogoContainer, rtlOffset, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)
            layoutFromStart(advertiserView, x, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)
            // The overflow button sits at the end edge. The CTA is placed from the same edge,
            // moved inward by the overflow width when that button is enabled.
            var ctaXOffset = if (isRtl) left else right
            layoutFromEnd(overflowButton, ctaXOffset, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)

            if (overflowEnabled) {
                ctaXOffset = if (isRtl) ctaXOffset + overflowButton.width else ctaXOffset - overflowButton.width
            }
            layoutFromEnd(ctaView, ctaXOffset, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            val footerHeight = maxOf(
                getMeasuredHeightWithMargins(publisherLogoContainer),
                getMeasuredHeightWithMargins(advertiserView) + getMeasuredHeightWithMargins(promotedTextView),
                getMeasuredHeightWithMargins(ctaView),
                getMeasuredHeightWithMargins(overflowButton)
            )
            val footerTop = bottomOffset - footerHeight
            val x = rtlOffset + layoutFromStart(publisherLogoContainer, rtlOffset, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)
            // Centers the stacked advertiser and slug in the footer. For example, a 48 footer with
            // 20 + 16 of text gives an offset of 6 above and below.
            val textOffset = (footerHeight - getMeasuredHeightWithMargins(advertiserView) - getMeasuredHeightWithMargins(promotedTextView)) / 2
            layoutFromStart(advertiserView, x, footerTop + textOffset, bottomOffset, Gravity.TOP, isRtl)
            layoutFromStart(promotedTextView, x, footerTop, bottomOffset - textOffset, Gravity.BOTTOM, isRtl)
            var ctaXOffset = if (isRtl) left else right
            layoutFromEnd(overflowButton, ctaXOffset, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)

            if (overflowEnabled) {
                ctaXOffset = if (isRtl) ctaXOffset + overflowButton.width else ctaXOffset - overflowButton.width
            }
            layoutFromEnd(ctaView, ctaXOffset, footerTop, bottomOffset, Gravity.CENTER_VERTICAL, isRtl)
        }

        // persistent dismiss button
        val collapseDistance = this.collapseDistance
        // The dismiss button is centered in a row as tall as the taller of it and the slug,
        // starting at collapseDistance on the right edge.
        val dismissButtonMaxHeight = maxOf(promotedTextView.height, dismissButton.height)
        layoutFromTop(dismissButton, collapseDistance + (dismissButtonMaxHeight - dismissButton.height) / 2, left, right, Gravity.RIGHT)

        // imageTopOffset is the distance that brings the media top to the collapse line. The CTA
        // offset brings the CTA's bottom to the card's bottom edge.
        imageTopOffset = (collapseDistance - dfpWrapper.top).toFloat()
        ctaBottomOffset = (h - ctaView.bottom).toFloat()

        // Room to the right of the half-width media, less the spacing. For example, w 1080, media
        // width 1000 and spacing 48 leave 532, so a 600-wide CTA scales to about 0.89.
        val spaceForCTA = w - dfpWrapper.width * 0.5f - spacingPx
        ctaScale = if (spaceForCTA < ctaView.width) spaceForCTA / ctaView.width else 1f
        val spaceForOverflow = w - dfpWrapper.width * 0.5f - spacingPx
        overflowBottomOffset = (h - overflowButton.bottom).toFloat()
        overflowScale = if (spaceForOverflow < overflowButton.width) spaceForCTA / overflowButton.width else 1f

        // These values move the slug's right edge to one spacing left of the dismiss button and
        // center it vertically in the dismiss row.
        sponsoredTranslationX = (dismissButton.left - spacingPx - promotedTextView.right).toFloat()
        sponsoredTranslationY = (collapseDistance + (dismissButtonMaxHeight - promotedTextView.height) / 2 - promotedTextView.top).toFloat()
        // Room between the half-width media and the dismiss button, with spacing on both sides; a
        // wider slug is scaled down to fit.
        val spaceForSponsored = dismissButton.left - spacingPx - dfpWrapper.width * 0.5f - spacingPx
        sponsoredScale = if (spaceForSponsored < promotedTextView.width) spaceForSponsored / promotedTextView.width else 1f
        // Play and mute sit on the media's bottom edge. With a top pivot and half scale, that edge
        // moves by imageTopOffset minus half the media height.
        controlsTranslation = imageTopOffset - (dfpWrapper.height * 0.5f)
    }

    companion object {
        /**
         * Builds the view with match-parent width and wrap-content height, and sets whether it
         * should pause and resume video itself.
         */
        fun create(
            context: Context,
            layoutResId: Int = R.layout.constructed_native_ad_item,
            sponsoredSlugOnTop: Boolean = false,
            shouldHandleVideoPlayAndPause: Boolean = false,
            maxHeight: Int? = null
        ): ConstructedNativeAdView {
            return ConstructedNativeAdView(context, layoutResId, sponsoredSlugOnTop, maxHeight).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                this.shouldHandleVideoPlayAndPause = shouldHandleVideoPlayAndPause
            }
        }
    }
}
