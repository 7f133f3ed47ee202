/*
 * Plays an item's video inside a storyboard carousel page. The play button and progress bar follow
 * the video's state stream, and an optional overlay child is built from the item's overlay
 * customizations. bind resets the per-item state, preloads the URL when prefetching is allowed,
 * and wires up the click, state and duration callbacks. setCarouselPageActive plays or pauses
 * depending on whether prefetching is allowed and passes the active state on to the overlay. Loop
 * and watch-time ad metrics are reported when the page goes inactive or when the visibility
 * tracker reports the view hidden.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import listeners.AdSessionListener
import ads.CrashReporter
import ads.VisibilityTracker
import ads.VideoSources.canPrefetch
import rx.EmptyConsumer
import ads.reporting.AdTrackingHelper
import app.ads.getTrackingEvents

import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.bindView
import flipboard.gui.section.CarouselPageItem
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.Section

/**
 * A storyboard item that displays a video and optional overlays.
 */
class StoryboardVideoItemView(context: Context) : FrameLayout(context), CarouselPageItem, SectionItemView, VisibilityTracker.VisibilityListener, AdSessionListener {

    /**
     * Set by bind. getItem, metric reporting and the duration callback all read it, so bind must
     * come first.
     */
    private lateinit var feedItem: FeedItem

    private val videoView by bindView<FLFlippableVideoView>(R.id.storyboard_video_view)
    private val videoFrame by bindView<FrameLayout>(R.id.storyboard_video_frame)
    val progressBar by bindView<ProgressBar>(R.id.storyboard_progress_bar)
    val playButton by bindView<View>(R.id.storyboard_video_play_button)
    /**
     * Receives this view as its listener. setActive forwards to it, and it calls back onVisible
     * and onHidden.
     */
    private val visibilityTracker = VisibilityTracker(this)

    /**
     * Overlay built by bind from customizations; setCarouselPageActive passes the page state on to
     * it.
     */
    private var childView: StoryboardItemView? = null
    /**
     * Children that bind added to the video frame. The next bind removes them, so overlays do not
     * pile up on a reused view.
     */
    private val childViews = mutableListOf<View>()
    /**
     * Passed as firedQuartileMetrics to every quartile report and cleared at each bind, so each
     * newly bound item starts with all five false.
     */
    private val flags = booleanArrayOf(false, false, false, false, false)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_video, this)
        playButton.setOnClickListener { onPlayButtonClick(it) }
    }

    /**
     * Sets the URL again before playing, because without prefetch bind never set it.
     */
    private fun onPlayButtonClick(view: View) {
        playButton.visibility = View.GONE
        videoView.setVideoUrl(getItem().customizerVideoUrl)
        videoView.play()
    }

    override fun setTopOffset(offset: Int): Boolean {
        return true
    }

    /**
     * Returns the value it was given.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        return active
    }

    /**
     * The loops metric reports loopCount + 1 and then resets the counter: after 2 completed loops
     * it reports 3. Watched time is reported only when it is above 1, and it is not reset here.
     */
    private fun reportAdMetrics() {
        feedItem.metricValues?.loops?.let {
            AdMetricsReporter.reportMetric(it, (videoView.loopCount + 1).toLong(), feedItem.flintAd, false, null, false)
            videoView.resetLoopCount()
        }
        feedItem.metricValues?.playback_duration?.let {
            val watchedTime = videoView.totalWatchedTime
            if (watchedTime > 1) {
                AdMetricsReporter.reportMetric(it, watchedTime, feedItem.flintAd, false, null, false)
            }
        }
    }

    override fun onVisible() {}

    /**
     * Metrics are reported only if this view's own visibility is VISIBLE when the tracker reports
     * it hidden.
     */
    override fun onHidden(timeSpentMillis: Long) {
        if (visibility == View.VISIBLE) {
            reportAdMetrics()
        }
    }

    /**
     * Reports the item's click tracking URLs.
     */
    private fun onVideoFrameClick(item: FeedItem, view: View) {
        AdMetricsReporter.trackClicks(item.clickTrackingUrls, item.flintAd)
    }

    private fun onDurationReceived(duration: Int) {
        // The callback value goes in as percentageCompleted, with a duration of 0f and the shared
        // flags, so each quartile's state lives in the flags array.
        AdTrackingHelper.fireQuartileMetrics(
                adVideo = feedItem, percentageCompleted = duration, omidSessionInfo = null, duration = 0f, context = context,
                metricValues = feedItem.metricValues, tracking = getTrackingEvents(feedItem.vast),
                firedQuartileMetrics = flags, isDrawerOpen = false, fromBriefing = false
        )
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): View {
        return this
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        flags.fill(false)

        childViews.forEach { videoFrame.removeView(it) }
        childViews.clear()

        // Preload if able
        if (canPrefetch()) {
            videoView.setVideoUrl(item.customizerVideoUrl)
        }
        videoView.setMuted(true)
        // Autoplay without sound defaults to true when the render hints or the flag are missing.
        videoView.setAutoplayWithoutSound(feedItem.getItemRenderHints()?.autoplayWithoutSound ?: true)

        // Clicks on the frame are tracked only for items with video info; otherwise the frame is
        // made non-clickable.
        if (feedItem.videoInfo != null) {
            videoFrame.setOnClickListener { onVideoFrameClick(item, it) }
        } else {
            videoFrame.isClickable = false
        }

        // Playing, Stopped and Buffered hide the spinner. Preparing and Buffering show it unless
        // the play button is already visible. Prepared and Paused show the play button. Error is
        // logged as non-fatal.
        videoView.videoStateObservable.subscribe(object : EmptyConsumer<VideoStateMessage>() {
            override fun onNext(videoStateMessage: VideoStateMessage) {
                when (videoStateMessage.state) {
                    VideoState.Playing, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = View.GONE
                    VideoState.Preparing, VideoState.Buffering -> {
                        if (playButton.visibility != View.VISIBLE) {
                            progressBar.visibility = View.VISIBLE
                        }
                    }
                    VideoState.Prepared, VideoState.Paused -> {
                        progressBar.visibility = View.GONE
                        playButton.visibility = View.VISIBLE
                    }
                    VideoState.Error -> CrashReporter.logNonFatal(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })

        // Ad observation/measurement callbacks

        videoView.setDurationCallback { duration: Int ->
            this.onDurationReceived(duration)
        }

        // Add an overlay from customizations
        feedItem.getOverlayCustomizations()?.let {
            // Only a non-empty customization list adds an overlay: a StoryboardItemView at index
            // 0, bound to the same sections and item.
            if (it.isNotEmpty()) {
                val childView = StoryboardItemView(context).apply {
                    index = 0
                    bind(parentSection, section, item)
                }
                videoFrame.addView(childView)
                childViews.add(childView)
                this.childView = childView
            }
        }
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun onRecycled() {
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        // With prefetch, the button stays hidden and the video plays or pauses directly. Without
        // it, an active page shows the play button and hides the spinner, leaving the user to
        // start playback. Going inactive pauses and reports metrics in both cases.
        val prefetch = canPrefetch()
        videoView.setPageActive(pageActive)
        videoView.setAutoPlay(prefetch)
        if (prefetch) {
            playButton.visibility = View.GONE
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
                reportAdMetrics()
            }
        } else {
            if (pageActive) {
                playButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                videoView.pause()
                reportAdMetrics()
            }
        }
        // The overlay receives the same page state, if one was built.
        childView?.setCarouselPageActive(pageActive)
    }
}
