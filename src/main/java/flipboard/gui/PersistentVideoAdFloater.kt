/*
 * A floating video ad plays a VAST video inline, reports progress, quartile, playback, impression
 * and click metrics, and animates between an expanded card and a collapsed strip as a collapse
 * percent runs from 0 to 1. bind must run before any click, visibility or player callback, because
 * those read the lateinit fields it fills. onMeasure computes collapseDistance, onLayout turns it
 * into per-view translation targets, and setCollapsePercent multiplies those targets by the
 * percent. The player listener posts progress to the view and dismisses the ad at completion. The
 * visibility tracker drives impression and viewed-time reporting, and the vendor verification
 * session is loaded when the video is prepared and released when the view is hidden.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import ads.VideoLauncher
import ads.VisibilityTracker
import ads.getActivity
import app.ads.StandaloneNativeAd
import ads.ActivityNavigator
import app.ads.getClickThroughUrl
import app.ads.getClickTrackingUrls
import app.ads.getTrackingEvents
import app.ads.selectWidestMp4
import listeners.AdSessionListener
import ui.ViewUtils.getThemeColor
import ui.ViewUtils.setTextOrGone
import utils.inverseLerp
import ads.reporting.AdTrackingHelper
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.roundToInt

class PersistentVideoAdFloater(context: Context, layoutResId: Int) : AdItemViewBase(context), AdSessionListener,
    VisibilityTracker.VisibilityListener, CollapsibleFloater<PersistentVideoAdFloater> {

    private lateinit var adItem: FeedItem
    private lateinit var adManager: AdMetricsReporter
    private lateinit var section: Section
    private var dismissListener: FloaterPositionListener? = null
    /**
     * Held so that the `view` property required by CollapsibleFloater can return this instance.
     */
    private val self = this
    /**
     * Replaced on every bind and again by the array returned from the fullscreen player, so inline
     * and fullscreen playback pass the same flags to the progress metrics.
     */
    private lateinit var firedQuartileMetrics: BooleanArray
    private var isPersistent = false
    private var omidSession: StandaloneNativeAd? = null
    private lateinit var videoUrl: String
    /**
     * The gap kept between collapsed elements and the view's edges when the translation targets
     * are computed in onLayout.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.spacing_16)

    init {
        // Properties and init blocks run in declaration order, so inflation has to stay ahead of
        // the findViewById property initializers declared further down.
        LayoutInflater.from(context).inflate(layoutResId, this)

        val itemPadding = resources.getDimensionPixelSize(R.dimen.spacing_12)
        setPadding(0, itemPadding, 0, itemPadding)
        setBackgroundColor(context.getThemeColor(R.attr.backgroundDefault))
    }

    /**
     * Full-collapse offsets that onLayout recomputes on every layout; setCollapsePercent applies
     * them scaled by the current percent.
     */
    private var containerTranslateY = 0f
    private var progressTranslateY = 0f
    private var labelTranslateX = 0f
    private var labelTranslateY = 0f
    private var labelScale = 1.0f
    private var ctaTranslateY = 0f
    private var overflowTranslateY = 0f
    override var collapseDistance = 0

    // Last progress reported by the video player.
    private var lastProgress = 0f

    // Last applied collapse percent.
    private var collapsePercent = 0f

    // Video elements
    private val playerView: PlayerView = findViewById(R.id.persistent_video_ad_video_player_view)
    private val playButton: View = findViewById(R.id.persistent_video_ad_video_play_button)
    private val loadingIndicator: View = findViewById(R.id.persistent_video_ad_video_loading_indicator)
    private val videoController: VideoPlayerController = VideoPlayerController(playerView, loadingIndicator, playButton)
    private val container: FrameLayout = findViewById<FrameLayout>(R.id.persistent_video_ad_video_container).apply {
        setOnClickListener(::onContainerClicked)
    }
    private val progressBar: FLProgressBar = findViewById(R.id.persistent_video_ad_progress)
    private val caption: TextView = findViewById(R.id.persistent_video_ad_caption)
    private val label: TextView = findViewById(R.id.persistent_video_ad_label)

    // Actions and controls
    private val ctaButton: TextView = findViewById<TextView>(R.id.persistent_video_ad_cta).apply {
        setOnClickListener(::onCtaClicked)
    }
    private val overflowButton: View = findViewById<View>(R.id.persistent_video_ad_overflow).apply {
        setOnClickListener(::onOverflowClicked)
    }
    private val dismissButton: View = findViewById<View>(R.id.persistent_video_ad_dismiss).apply {
        // Hidden at first; setCollapsePercent only shows it in the last tenth of the collapse.
        visibility = View.INVISIBLE
        alpha = 0f
        setOnClickListener(::onDismissClicked)
    }

    private val impressionTracker = VisibilityTracker(this)

    /**
     * Read once, when the view is constructed; later config changes do not affect this instance.
     */
    private val showReportButton = !AppSettings.getConfig().disableAdReportButton

    private val videoListener = object : VideoPlayerController.PlayerListener {

        override fun onPrepared() {
            omidSession?.load(true)
        }

        override fun onPlayingChanged(isPlaying: Boolean) = Unit

        override fun onProgress(progress: Float, videoDurationMillis: Long) {
            // A repeated value is skipped, so the same progress report does not fire metrics or UI
            // updates twice.
            if (lastProgress != progress) {
                lastProgress = progress
                // The bar update and any dismissal run later on the view's message queue, not
                // inside the player callback.
                post { updateProgress(progress) }

                // The progress is truncated before reporting, e.g. 24.9 is sent as 24.
                AdTrackingHelper.fireVideoProgressMetrics(
                    adItem,
                    progress.toInt(),
                    adItem.videoInfo?.metric_values,
                    omidSession,
                    videoDurationMillis.toFloat(),
                    context,
                    getTrackingEvents(adItem.vast),
                    firedQuartileMetrics,
                    false,
                    false,
                    isPersistent
                )
            }
        }

        private fun updateProgress(progress: Float) {
            progressBar.progress = progress

            // Only an exact 100f triggers this, so a final report of 99.9 leaves the ad in place.
            if (progress == 100f) {
                adItem.flintAd?.position?.let { dismissListener?.onFloaterMoved(it) }
                adManager.dismissAd()
            }
        }

        override fun onPlaybackEnded(totalPlayTimeMillis: Long, videoViewCount: Int) {
            adItem.videoInfo?.metric_values?.playback_duration?.let { playDurationMetric ->
                if (totalPlayTimeMillis > 1L) {
                    AdMetricsReporter.reportMetric(playDurationMetric, totalPlayTimeMillis, null, null)
                }
            }
        }
    }

    fun bind(adManager: AdMetricsReporter, section: Section, ad: Ad, isPersistent: Boolean = false) {
        // Reset and progress clearing happen before the early returns, so a previous video stops
        // even when the new ad cannot be bound.
        videoController.reset()
        lastProgress = 0f

        // With no item or no usable MP4 below, bind returns early and the remaining fields keep
        // their earlier values.
        val adItem = ad.item ?: return
        this.adItem = adItem
        this.section = section

        // Get video url
        val mediaFiles = adItem.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
        val video = selectWidestMp4(mediaFiles)
        videoUrl = video?.url ?: return

        // Load video
        videoController.load(videoUrl, adItem.mimeType, videoListener)
        // Forwarded to every progress metric call in the player listener.
        this.isPersistent = isPersistent

        this@PersistentVideoAdFloater.adManager = adManager

        // Set up measurements
        firedQuartileMetrics = adManager.createFiredQuartileMetrics(ad)

        // Set up vendor verification
        omidSession = adItem.flintAd?.vendor_verification_scripts?.takeIf {
            adItem.flintAd?.impressionLogged != true
        }?.let { scripts ->
            StandaloneNativeAd.create(playerView, context, scripts)
        }

        // Setup elements
        caption.setTextOrGone(adItem.caption)
        // cta_text wins over callToActionText, and the button is gone when both are null.
        val callToAction = adItem.cta_text ?: adItem.callToActionText
        ctaButton.setTextOrGone(callToAction)
        overflowButton.visibility = if (showReportButton) View.VISIBLE else View.GONE
    }

    /**
     * Scale runs linearly from 1 to 0.5, e.g. percent 0.4 gives 0.8. c1Alpha depends only on the
     * first tenth of the collapse, because percent is capped at 0.1, and c2Alpha only on the last
     * tenth, because percent is floored at 0.9.
     */
    override fun setCollapsePercent(percent: Float) {
        // An unchanged percent returns at once, so repeated calls cost nothing.
        if (collapsePercent == percent) return
        collapsePercent = percent

        // Container scale
        val scale = 1 - 0.5f * percent

        // Content fading
        val c1Alpha = 1 - inverseLerp(percent.coerceAtMost(0.1f), 0f, 0.1f)
        val c2Alpha = inverseLerp(percent.coerceAtLeast(0.9f), 0.9f, 1f)
        // Between 0.1 and 0.9 the label, CTA and overflow are fully transparent. At exactly 0.1 or
        // 0.9 the first matching branch wins.
        val alpha = when {
            percent in 0f..0.1f -> c1Alpha // fade out content
            percent in 0.9f..1f -> c2Alpha // fade content back in
            else -> 0f
        }

        // Scale and translate
        container.apply {
            scaleX = scale
            scaleY = scale
            // The container pivot is set to the top-left in onMeasure, so it shrinks toward that
            // corner while the translation moves its top.
            translationY = percent * containerTranslateY
        }

        progressBar.apply {
            scaleX = scale
            translationY = percent * progressTranslateY
        }

        // Fade the caption
        if (caption.visibility != View.GONE) {
            with(caption) {
                this.alpha = c1Alpha
                visibility = if (c1Alpha != 0f) View.VISIBLE else View.INVISIBLE
            }
        }

        // Translate and scale the label
        if (label.visibility != View.GONE) {
            with(label) {
                // The label switches to its collapsed position and scale at the halfway point
                // instead of moving gradually, and it is fully transparent at that point.
                translationX = if (percent > 0.5f) labelTranslateX else 0f
                translationY = if (percent > 0.5f) labelTranslateY else 0f
                scaleX = if (percent > 0.5f) labelScale else 1f
                scaleY = if (percent > 0.5f) labelScale else 1f
                this.alpha = alpha
            }
        }

        if (ctaButton.visibility != View.GONE) {
            with(ctaButton) {
                translationY = percent * ctaTranslateY
                this.alpha = alpha
                visibility = if (alpha != 0f) View.VISIBLE else View.INVISIBLE
            }
        }

        // Checks the config flag instead of the current visibility, because this block itself sets
        // the button to INVISIBLE.
        if (showReportButton) {
            with(overflowButton) {
                translationY = percent * overflowTranslateY
                this.alpha = alpha
                visibility = if (alpha != 0f) View.VISIBLE else View.INVISIBLE
            }
        }

        // The dismiss button fades in only from 0.9 to 1 and is INVISIBLE below 0.9.
        dismissButton.run {
            this.alpha = c2Alpha
            visibility = if (c2Alpha != 0f) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Play state and impression tracking follow the same flag, and the flag is returned unchanged.
     */
    override fun setActive(isActive: Boolean): Boolean {
        if (isActive) {
            videoController.play()
        } else {
            videoController.pause()
        }
        impressionTracker.setActive(isActive)
        return isActive
    }

    /**
     * Reports the time spent visible against the viewed metric, then releases the session and
     * clears it, so later calls skip it.
     */
    override fun onHidden(timeSpentMs: Long) {
        adItem.metricValues?.viewed?.let {
            AdMetricsReporter.reportMetric(it, timeSpentMs, null, null)
        }
        omidSession?.release()
        omidSession = null
    }

    /**
     * The impression is only sent while flintAd says it has not been logged, and the verification
     * session is paused either way.
     */
    override fun onVisible() {
        adItem.flintAd?.apply {
            if (!impressionLogged) {
                adManager.trackImpression(this, impression_tracking_urls, AdMetricsReporter.MetricType.IMPRESSION)
            }
            omidSession?.pause()
        }
    }

    private fun onContainerClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The inline player stops before fullscreen launches. Its current position is passed along
        // so fullscreen playback starts from there, and the result comes back through
        // onPlayerResult.
        videoController.stop()
        VideoLauncher.launchFullscreenVideo(
            container.getActivity(),
            container,
            adItem,
            videoUrl,
            adItem.videoInfo?.metric_values,
            false,
            videoController.getCurrentPosition().toInt(),
            firedQuartileMetrics,
            section
        ) { onPlayerResult(it) }

        AdTrackingHelper.fireFullscreenMetrics(
            adItem.videoInfo?.metric_values,
            adItem.flintAd,
            omidSession,
            getTrackingEvents(adItem.vast),
            false,
        )
    }

    /**
     * Adopts the fired-quartile flags returned by fullscreen playback and seeks the inline player
     * to the returned position. After completion it only notifies the position listener and does
     * not call dismissAd.
     */
    private fun onPlayerResult(intent: Intent?) {
        intent?.extras?.run {
            getBooleanArray("video_fired_imp")?.also {
                firedQuartileMetrics = it
            }

            // Bundle.getInt returns 0 for a missing key, so a result without this extra seeks to
            // the start.
            videoController.seekTo(getInt("vast_seek_to"))
            if (getBoolean("result_data_playback_completed")) {
                adItem.flintAd?.position?.also {
                    dismissListener?.onFloaterMoved(it)
                }
            }
        }
    }

    /**
     * Playback stops and clicks are tracked before navigation; if the VAST has no click-through
     * URL, nothing opens.
     */
    private fun onCtaClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        videoController.stop()
        AdMetricsReporter.trackClicks(getClickTrackingUrls(adItem.vast), adItem.flintAd)
        getClickThroughUrl(adItem.vast)?.let { url ->
            ActivityNavigator.openAdDetail(ctaButton.getActivity(), url, adItem.flintAd, section)
        }
    }

    private fun onOverflowClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        AdTrackingHelper.showReportAdMenu(overflowButton.getActivity(), section, adItem, overflowButton)
    }

    private fun onDismissClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Uses the same notify-then-dismiss order as completion in updateProgress.
        adItem.flintAd?.position?.let { dismissListener?.onFloaterMoved(it) }
        adManager.dismissAd()

        val firebaseParams = Bundle().apply {
            // The logged progress is truncated to an int, e.g. 63.7 becomes 63.
            putInt("progress", progressBar.progress.toInt())
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent("persistent_video_ad_dismissed", firebaseParams)
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val contentRight = r - l - paddingRight
        var y = paddingTop
        val contentBottom = b - t - paddingBottom

        y += AdItemViewBase.layoutFromTop(container, y, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        y += AdItemViewBase.layoutFromTop(progressBar, y, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL)
        y += AdItemViewBase.layoutFromTop(caption, y, paddingLeft, contentRight, Gravity.LEFT)
        AdItemViewBase.layoutFromLeft(label, paddingLeft, y, contentBottom, Gravity.CENTER_VERTICAL)
        val ctaLeft = contentRight - AdItemViewBase.layoutFromRight(overflowButton, contentRight, y, contentBottom, Gravity.CENTER_VERTICAL)
        AdItemViewBase.layoutFromRight(ctaButton, ctaLeft, y, contentBottom, Gravity.CENTER_VERTICAL)

        // Center the dismiss button vertically against the label in the collapsed row
        val y2 = collapseDistance + Math.max(label.height, dismissButton.height).let { maxHeight ->
            (maxHeight - dismissButton.height) / 2
        }
        AdItemViewBase.layoutFromTop(dismissButton, y2, paddingLeft, contentRight, Gravity.RIGHT)

        // At full collapse the container's top sits one spacing below collapseDistance.
        containerTranslateY = (spacing + collapseDistance - container.top).toFloat()
        // At full collapse the progress bar's bottom sits one spacing above the view's bottom; the
        // CTA and overflow targets below use the same rule.
        progressTranslateY = (b - t - spacing - progressBar.bottom).toFloat()
        labelTranslateX = (dismissButton.left - label.right).toFloat()
        // The label is vertically centered in the same row as the dismiss button, using the taller
        // of the two.
        val ty = collapseDistance + (Math.max(label.height, dismissButton.height) - label.height) / 2
        labelTranslateY = (ty - label.top).toFloat()

        // The width left of the dismiss button, minus half the container width (its collapsed
        // scale) and two spacings. For example, 150 px available for a 200 px label gives a scale
        // of 0.75; a label that fits keeps scale 1.
        val sLeftWidth = dismissButton.left - l - container.width * 0.5f - spacing * 2
        labelScale = if (sLeftWidth < label.width) sLeftWidth / label.width else 1f

        ctaTranslateY = (b - t - spacing - ctaButton.bottom).toFloat()
        overflowTranslateY = (b - t - spacing - overflowButton.bottom).toFloat()
    }

    /**
     * Height is the sum of the stacked children plus vertical padding. The video area is sized to
     * 16:9 from the width left after padding and margins, e.g. 320 px wide gives 180 px tall.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthSpec)

        var y = 0

        container.run {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            val videoWidth = parentWidth - this@PersistentVideoAdFloater.paddingLeft - this@PersistentVideoAdFloater.paddingRight -
                layoutParams.leftMargin - layoutParams.rightMargin
            val videoHeight = (videoWidth / 1.7777777777777777f).roundToInt()
            measure(
                View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY)
            )
            y += AdItemViewBase.getMeasuredHeightWithMargins(this)
        }

        measureView(ctaButton, widthSpec, heightSpec)
        measureView(overflowButton, widthSpec, heightSpec)

        measureView(progressBar, widthSpec, heightSpec)
        y += AdItemViewBase.getMeasuredHeightWithMargins(progressBar)

        measureView(caption, widthSpec, heightSpec)
        y += AdItemViewBase.getMeasuredHeightWithMargins(caption)

        val marginsWidth = AdItemViewBase.getMeasuredWidthWithMargins(overflowButton) + AdItemViewBase.getMeasuredWidthWithMargins(ctaButton)
        // The label is measured with the CTA and overflow widths marked as used, so it only gets
        // the rest of the row.
        measureChildWithMargins(label, widthSpec, marginsWidth, heightSpec, 0)

        val childrenHeight = Math.max(
            AdItemViewBase.getMeasuredHeightWithMargins(ctaButton),
            Math.max(AdItemViewBase.getMeasuredHeightWithMargins(label), AdItemViewBase.getMeasuredHeightWithMargins(overflowButton))
        )
        y += childrenHeight

        measureView(dismissButton, widthSpec, heightSpec)

        y += paddingTop + paddingBottom
        // The collapsed stack is one spacing, half the video height, the progress bar and another
        // spacing. For example, a total of 400 with spacing 16, video 180 and bar 4 gives 400 -
        // (16 + 90 + 4 + 16) = 274.
        collapseDistance = y - (spacing + (0.5f * container.measuredHeight).toInt() + progressBar.measuredHeight + spacing)

        container.pivotX = 0f
        container.pivotY = 0f

        // Uses the label's current laid-out width and height, not the sizes just measured.
        label.pivotX = label.width.toFloat()
        label.pivotY = label.height / 2f

        progressBar.pivotX = 0f

        // Takes the full width from the spec whatever its mode, and the computed stack height.
        setMeasuredDimension(parentWidth, y)
    }

    override fun setOnFloaterDismissListener(listener: FloaterPositionListener?) {
        dismissListener = listener
    }

    override val view: PersistentVideoAdFloater get() = self
}
