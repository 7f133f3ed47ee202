/*
 * Renders a sponsored video card in one of two modes: VAST mode, driven by the item's vast
 * creative, or traditional mode, with a title, description and call to action. bind stores the
 * item and fills in text, theme and an optional verification session. Each time the size changes,
 * onMeasure resolves the video URL, decides between vertical and horizontal presentation, wires
 * the click handlers and sizes the children; onLayout then positions them according to the mode.
 * Player state events drive the spinner, the play button, any pending seek and the fallback image,
 * while onVisible and onHidden count ad events and report loop, watch-time and view metrics. The
 * seek position and fired-impression flags are shared between inline playback and the fullscreen
 * launcher, which can hand them back.
 */
package flipboard.gui.section.item

import listeners.AdSessionListener
import ui.ColorParser
import rx.EmptyConsumer
import lifecycle.bind
import ui.ViewUtils
import ads.CrashReporter
import ads.VideoLauncher
import ads.VisibilityTracker
import ads.getActivity
import ads.reporting.AdTrackingHelper
import app.ads.StandaloneNativeAd
import app.ads.getClickThroughUrl
import app.ads.getClickTrackingUrls
import app.ads.getTrackingEvents
import app.ads.selectWidestMp4
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.io.ConnectedState
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Displays a promoted video ad, either as a VAST ad or as a traditional video ad.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AdItemViewBase(context, attrs, defStyle), StatusItemViewContract, AdSessionListener, VisibilityTracker.VisibilityListener {
    private val promotedLabel: FLTextView by bindView(R.id.promoted_label)
    private val videoFrame: FrameLayout by bindView(R.id.promoted_video_frame)
    private val videoText: LinearLayout by bindView(R.id.promoted_video_text)
    private val playButton: ImageView by bindView(R.id.promoted_video_play_button)
    private val videoView: FLFlippableVideoView by bindView(R.id.promoted_video_video_view)
    private val progressBar: ProgressBar by bindView(R.id.promoted_video_progress_bar)
    private val fallbackImage: FLMediaView by bindView(R.id.promoted_video_fallback_image)

    val title: FLTextView by bindView(R.id.promoted_video_title)
    val description: FLTextView by bindView(R.id.promoted_video_description)
    private val callToActionView: FLTextView by bindView(R.id.promoted_video_call_to_action)
    private val vastCallToActionButton: TextView by bindView(R.id.vast_call_to_action)
    private val vastLabel: TextView by bindView(R.id.vast_video_label)
    private val captionTextView: TextView by bindView(R.id.vast_video_caption)
    private val vastFooterLayout: View by bindView(R.id.vast_video_footer)

    /**
     * Set by bind and read null-safely everywhere, so handlers, theming and metrics that run
     * before bind see null and skip their work.
     */
    var feedItem: FeedItem? = null
    var section: Section? = null
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * True when the item carries a vast object; it selects the text branch, click handling, layout
     * branch, verification target and the point at which the verification session is released.
     */
    private var isVast: Boolean = false
    /**
     * Changed only through setBlend; it affects theme colors, vertical detection, VAST styling and
     * the blended layout path.
     */
    private var blend: Boolean = false
    /**
     * Recomputed only in onMeasure when the incoming size differs from the last measured size.
     */
    private var vertical: Boolean = false
    /**
     * Stays null until onMeasure resolves it, so onAttachedToWindow and the click wiring behave as
     * if there were no video before the first measure at a new size.
     */
    private var videoUrl: String? = null
    /**
     * Ad-event subscription opened in onVisible and disposed and cleared in onHidden.
     */
    private var subscription: Disposable? = null
    private var active = false
    private var verificationSession: StandaloneNativeAd? = null
    /**
     * Reset to zero in each onVisible, incremented once per matching ad event, and read in
     * onHidden, where a count of zero is reported as null.
     */
    private var impressionCount = AtomicInteger(0)
    /**
     * A value of -1 means no pending seek. Positive values are applied once, when the player
     * reports Prepared, and then cleared. It is written by the fullscreen click, the
     * call-to-action click and the fullscreen launcher's result.
     */
    private var seekPosition = -1
    /**
     * Five flags passed to both the progress metrics and the fullscreen launcher; a launcher
     * result that carries a boolean array replaces the whole array.
     */
    private var firedImpressions = booleanArrayOf(false, false, false, false, false)
    /**
     * Receives this view as its listener; setActive forwards every active flag to it.
     */
    private val visibilityTracker = VisibilityTracker(this)

    /**
     * Only a report of 100 percent or more loads the verification session; lower percentages are
     * ignored, and when there is no session nothing happens.
     */
    private val bufferingListener = MediaPlayer.OnBufferingUpdateListener { _, percent ->
        if (percent >= 100) {
            verificationSession?.load(true)
        }
    }

    override fun getView(): VideoAdItemView = this

    override fun getItem(): FeedItem? = feedItem

    override fun isSelectable(): Boolean = false

    /**
     * Prefers the media file's own URL and otherwise falls back to the poster's video URL, which
     * may itself be null. For example, a null media file with a poster returns
     * posterImage.videoURL.
     */
    private fun getMediaUrl(mediaFile: MediaFile?): String? {
        if (mediaFile?.url != null) {
            return mediaFile.url
        } else if (feedItem?.posterImage != null) {
            return feedItem?.posterImage?.videoURL
        }
        return null
    }

    override fun setTopOffset(i: Int): Boolean = false

    /**
     * With a media file and no blend, compares height/width ratios. A 1080x1920 file gives 1.78,
     * which is over 1, so it is vertical. A 1920x1080 file in a 400x250 view gives 0.5625 against
     * 0.625; the difference of 0.0625 is under 0.2, so it is also treated as vertical. With blend
     * on, a non-null file always yields false, because only a null file falls through to
     * videoInfo.vertical.
     */
    private fun isVerticalVideo(it: MediaFile?, w: Int, h: Int): Boolean = it?.let {
        if (!blend) {
            val videoRatio = it.height.toFloat() / it.width.toFloat()
            val viewRatio = h.toFloat() / w.toFloat()
            // Either the video is taller than it is wide, or its aspect is close enough to the view's to crop it
            videoRatio > 1 || Math.abs(viewRatio - videoRatio) < .2f
        } else false
    } ?: (videoInfo?.vertical ?: false)

    /**
     * Order matters: item, videoInfo and isVast must be set before applyTheme reads item colors
     * and before setupVerification chooses its target view from isVast.
     */
    override fun bind(parentSection: Section?, sect: Section, item: FeedItem) {
        this.section = sect
        this.feedItem = item
        this.videoInfo = item.videoInfo
        isVast = item.vast != null

        applyTheme()

        // The VAST footer is made invisible rather than gone, so it keeps its measured space;
        // play-state updates or the fallback image make it visible later.
        if (isVast) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            // A traditional label uses the item's reason text when present and the sponsored
            // string otherwise.
            item.reason?.text?.let {
                promotedLabel.text = it
            } ?: run {
                promotedLabel.text = context.getString(R.string.sponsored_title)
            }
        }

        bindAdContent()
        setupVerification()

        videoView.setOnBufferingUpdateListener(bufferingListener)
        tag = item
    }

    /**
     * Does nothing in VAST mode. Otherwise it picks the small or normal dimension set, gives the
     * call to action the description's size, pads the text block and measures it with an
     * unspecified height, so the block's measured height becomes its natural height. onMeasure may
     * call it twice in one pass.
     */
    private fun layoutTextViews(smallerText: Boolean, widthMeasureSpec: Int, availHeight: Int) {
        if (!isVast) {
            // Adjust sizes of the text and title based on whether we are shrinking
            val titleTextSize: Int
            val descriptionTextSize: Int
            val horizontalPadding: Int
            val verticalPadding: Int
            if (smallerText) {
                titleTextSize = resources.getDimensionPixelSize(R.dimen.video_title_text_small)
                descriptionTextSize = resources.getDimensionPixelSize(R.dimen.video_description_title_small)
                horizontalPadding = resources.getDimensionPixelSize(R.dimen.video_horizontal_padding_small)
                verticalPadding = resources.getDimensionPixelSize(R.dimen.video_vertical_padding_small)
            } else {
                titleTextSize = resources.getDimensionPixelSize(R.dimen.video_title_text_normal)
                descriptionTextSize = resources.getDimensionPixelSize(R.dimen.video_description_title_normal)
                horizontalPadding = resources.getDimensionPixelSize(R.dimen.video_horizontal_padding_normal)
                verticalPadding = resources.getDimensionPixelSize(R.dimen.video_vertical_padding_normal)
            }

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize.toFloat())
            callToActionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionTextSize.toFloat())
            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

            measureView(videoText, widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(availHeight, View.MeasureSpec.UNSPECIFIED))
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Widest MP4 among the first creative's linear media files; without a vast object it is
        // null, so vertical detection falls back to videoInfo and the URL falls back to the
        // poster.
        val preload = selectWidestMp4(feedItem?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles)
        // Guarding on a size change keeps repeated measures at the same size from resetting the
        // video URL or re-registering click listeners.
        if (width != measuredWidth || height != measuredHeight) {
            vertical = isVerticalVideo(preload, width, height)
            videoUrl = getMediaUrl(preload)
            // VAST crops only vertical videos, while traditional ads crop only horizontal ones.
            videoView.cropToFit = if (isVast) vertical else !vertical

            if (vertical) {
                videoView.foreground = ViewUtils.getColorDrawable(context, R.color.image_foreground_darkening_mild)
            }

            // Without a URL, the case is logged as non-fatal and the poster image is shown in
            // place of the player.
            videoUrl?.let {
                videoView.setVideoUrl(it)
            } ?: run {
                CrashReporter.logNonFatal(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }

            setupClickHandlers()

            applyVastStyling()
        }
        // Handle promotedLabel
        measureView(promotedLabel, widthMeasureSpec, heightMeasureSpec)

        measureView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        // Example: a height of 1000 with a 100 px footer leaves 900 for the label, the video and
        // the text.
        var availHeight = height - vastFooterLayout.measuredHeight

        // VAST keeps the label only when its remaining space times 1.6 exceeds the full height.
        // With height 1000 and a 50 px label, (900-50)*1.6=1360>1000, so the label shows the item
        // title, or is hidden when there is no title. Any space of 625 or less hides the label.
        if (isVast) {
            if ((availHeight - promotedLabel.measuredHeight) * 1.6 > height) {
                if (feedItem?.title != null) {
                    promotedLabel.text = feedItem?.title
                } else {
                    promotedLabel.visibility = View.GONE
                }
            } else {
                promotedLabel.visibility = View.GONE
            }
        }

        if (promotedLabel.visibility != View.GONE) {
            availHeight -= promotedLabel.measuredHeight
        }

        // When vertical or blending the video takes the full width; otherwise it is sized from the available height
        var forcedVideoWidth = (availHeight * 0.8).toInt()

        // Details of how we are going to lay out subviews based on the aspect and dimensions and layout of the view.
        var forceSmallerText = false
        val idealWidth: Int
        val idealHeight: Int

        if (vertical) {
            // width should be the full width when we are vertical
            forcedVideoWidth = width
            idealWidth = width
            idealHeight = height
        } else {
            if (blend) {
                idealWidth = width
                idealHeight = availHeight
                forcedVideoWidth = width
            } else if (!isVast) {
                // width and height should be largest square size
                if (width > forcedVideoWidth) {
                    forceSmallerText = true
                }
                idealWidth = if (forceSmallerText) forcedVideoWidth else width
                idealHeight = idealWidth
                forcedVideoWidth = idealWidth
            } else {
                // VAST horizontal height comes from the preload's aspect ratio. For 1920x1080 at
                // width 800, 800/1.78 gives 450, capped at availHeight; with no preload the ratio
                // is 1.
                val aspectRatio = if (preload != null) preload.width.toFloat() / preload.height else 1f
                // Never exceed the available height
                idealHeight = min((width / aspectRatio).toInt(), availHeight)
                forcedVideoWidth = width
                idealWidth = width
            }
        }

        layoutTextViews(forceSmallerText, widthMeasureSpec, availHeight)

        // height should be largest square size
        val videoWidthSpec = MeasureSpec.makeMeasureSpec(forcedVideoWidth, MeasureSpec.EXACTLY)
        // When the label, text block and ideal video height do not fit the total height, the text
        // is re-measured at the small size and the video gets exactly the height left after
        // subtracting the text block and footer heights from availHeight.
        val videoHeightSpec = if (!vertical && height <= videoText.measuredHeight + idealHeight + promotedLabel.measuredHeight) {
            layoutTextViews(true, widthMeasureSpec, availHeight)
            MeasureSpec.makeMeasureSpec(availHeight - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
        } else {
            MeasureSpec.makeMeasureSpec(idealHeight, MeasureSpec.EXACTLY)
        }
        measureView(videoFrame, videoWidthSpec, videoHeightSpec)

        // Take up the full measured size
        setMeasuredDimension(width, height)
    }

    /**
     * Applies only when blending a horizontal video; the other cases keep the colors and
     * background from the layout.
     */
    private fun applyVastStyling() {
        if (blend && !vertical) {
            vastCallToActionButton.setTextColor(ViewUtils.getThemeColor(context, R.attr.buttonReducedContrast))
            vastCallToActionButton.setBackgroundResource(R.drawable.button_grey_background_with_outline)
            vastLabel.setTextColor(ViewUtils.getThemeColor(context, R.attr.buttonReducedContrast))
            captionTextView.setTextColor(ViewUtils.getThemeColor(context, R.attr.textPrimary))
        }
    }

    /**
     * Each call replaces the listeners. VAST with a URL makes the whole view open the fullscreen
     * player and adds an inline replay button. Every other case has the video frame open the video
     * info and the rest of the card open the click-through URL.
     */
    private fun setupClickHandlers() {
        if (isVast && videoUrl != null) {
            setOnClickListener {
                // Without a connection, only a toast is shown, and no seek or metric is recorded.
                if (FlipboardManager.instance.networkService.isConnected()) {
                    // Pause inline playback before handing off to the fullscreen player
                    videoView.pause()

                    // Example: duration 30000 and position 29700 leave 300 ms, which is under 500,
                    // so the seek is reset to -1 and fullscreen playback starts over. An unknown
                    // duration of 0 or less also gives -1.
                    val duration = videoView.duration
                    // Within the last 500 ms of the video, start over instead of resuming
                    val near = duration - videoView.currentPosition < 500
                    seekPosition = if (duration > 0 && !near) {
                        videoView.currentPosition
                    } else {
                        -1
                    }
                    // Passes the current seek position and impression flags; the callback copies
                    // back the launcher's flags and seek position when its intent carries extras.
                    VideoLauncher.launchFullscreenVideo(
                            getActivity(),
                            this,
                            feedItem,
                            videoUrl,
                            videoInfo?.metric_values,
                            vertical,
                            seekPosition,
                            firedImpressions,
                            section) { intent: Intent? ->
                        intent?.extras?.let {
                            it.getBooleanArray("video_fired_imp")?.let {
                                firedImpressions = it
                            }
                            // A missing key reads as 0, which the Prepared handler ignores because
                            // it only seeks to positive positions.
                            seekPosition = it.getInt("vast_seek_to")
                        }
                    }

                    // Fire the fullscreen launch metrics
                    AdTrackingHelper.fireFullscreenMetrics(feedItem?.getAdMetricValues(), feedItem?.flintAd, verificationSession, getTrackingEvents(feedItem?.vast), false)
                } else {
                    ViewUtils.showToast(context, R.string.network_not_available)
                }
            }
            // Every progress report feeds the progress metrics along with the shared flags; at 100
            // percent the play button is shown again through runOnMainThread so the user can
            // replay.
            videoView.setDurationCallback { progressPercent ->
                AdTrackingHelper.fireVideoProgressMetrics(feedItem, progressPercent, videoInfo?.metric_values, verificationSession, videoView.duration.toFloat(), context, getTrackingEvents(feedItem?.vast), firedImpressions, false, false)
                if (progressPercent == 100) {
                    FlipboardManager.instance.runOnMainThread {
                        playButton.visibility = View.VISIBLE
                    }
                }
            }
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.play()
            }
        } else {
            // The frame click is registered only when a URL was resolved; it opens the video info
            // if there is any and always fires the fullscreen metrics.
            videoUrl?.let {
                videoFrame.setOnClickListener {
                    // Launch the full-screen video player.
                    videoInfo?.let { VideoLauncher.startVideoInfo(context, it, section) }
                    AdTrackingHelper.fireFullscreenMetrics(feedItem?.getAdMetricValues(), feedItem?.flintAd, null, null, false)
                }
            }
            // One listener serves both the card and the text block: it records click tracking,
            // then opens the item's source URL as the click-through.
            val clickListener = OnClickListener {
                AdMetricsReporter.trackClicks(feedItem?.clickTrackingUrls, feedItem?.flintAd)
                AdMetricsReporter.openClickThrough(getActivity(), section, feedItem?.flintAd, feedItem?.sourceURL)
            }

            setOnClickListener(clickListener)
            videoText.setOnClickListener(clickListener)
        }
    }

    /**
     * VAST items disable looping and fill the footer views, hiding each view whose text is absent;
     * traditional items fill the title, description and call to action. The call to action prefers
     * cta_text over callToActionText in both modes.
     */
    private fun bindAdContent() {
        feedItem?.let { ad ->
            if (isVast) {
                videoView.setLooping(false)
                ViewUtils.setTextOrGone(vastLabel, ad.reason?.text)
                ViewUtils.setTextOrGone(captionTextView, ad.caption)
                ViewUtils.setTextOrGone(vastCallToActionButton, ad.cta_text ?: ad.callToActionText)

                vastCallToActionButton.setOnClickListener {
                    // we still record we are in the middle of playing
                    seekPosition = if (videoView.duration <= 0) -1 else videoView.currentPosition
                    AdMetricsReporter.trackClicks(getClickTrackingUrls(feedItem?.vast), feedItem?.flintAd)
                    AdMetricsReporter.openClickThrough(getActivity(), section, feedItem?.flintAd, getClickThroughUrl(feedItem?.vast))
                }
            } else {
                title.text = ad.title
                description.text = ad.description
                ViewUtils.setTextOrGone(callToActionView, ad.cta_text ?: ad.callToActionText)
            }
        }
    }

    /**
     * Replaces the player with the poster's medium image and hides the spinner. VAST shows its
     * footer without a play button, while traditional mode shows the play button.
     */
    private fun showFallbackImage() {
        ImageManager.newRequestBuilder(context)
                .withImageUrl(feedItem?.posterImage?.mediumURL)
                .intoMediaView(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Start playing again when the network reconnects.
        videoUrl?.let {
            FlipboardManager.instance.networkService.networkStates()
                    .filter { it is ConnectedState }
                    .bind(this@VideoAdItemView)
                    .t0 { videoView.play() }
        }
    }

    override fun onDetachedFromWindow() {
        // VAST sessions are released on detach; traditional sessions are released and recreated in
        // onHidden instead.
        if (isVast) {
            verificationSession?.release()
        }
        super.onDetachedFromWindow()
    }

    /**
     * Update view from state.
     */
    private fun updatePlayControls() {
        // Runs for the Stopped, Paused and Playing states, so the spinner shown during Preparing
        // is always cleared once playback settles.
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This runs before any bind, so colors come from the theme text color and a black
        // background until bind or setBlend applies them again.
        applyTheme()

        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Routes player states into the view: Preparing shows the spinner, Prepared applies any
        // pending seek, Error logs and may show the poster, and states without a branch are
        // ignored.
        videoView.videoStateObservable
                .doOnNext { message ->
                    when (message.state) {
                        VideoState.Stopped, VideoState.Paused, VideoState.Playing -> {
                            updatePlayControls()
                        }
                        VideoState.Preparing -> {
                            progressBar.visibility = View.VISIBLE
                        }
                        VideoState.Prepared -> {
                            // Clearing the value after seeking keeps a later Prepared event from
                            // jumping back to the same position.
                            if (seekPosition > 0) {
                                videoView.seekTo(seekPosition)
                                seekPosition = -1
                            }
                        }
                        VideoState.Error -> {
                            CrashReporter.logNonFatal(IllegalStateException("Error playing video"))
                            // Without a poster image, the error is only logged and the player view
                            // stays visible.
                            feedItem?.posterImage?.let {
                                showFallbackImage()
                            }
                        }
                        else -> {
                        }
                    }
                }
                .subscribe(EmptyConsumer())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val horizontalPadding = paddingLeft
        val rightEdge = width - paddingRight

        val height = bottom - top

        // VAST vertical pins the footer to the bottom over a full-size video; VAST horizontal
        // centers the video and footer, either overlapping or stacked with the label when
        // blending.
        if (isVast) {
            if (vertical) {
                // Layout the vertical videos
                // Layout vastFooterLayout to the bottom
                layoutFromBottom(vastFooterLayout, height - paddingBottom, horizontalPadding, rightEdge, Gravity.CENTER_VERTICAL)

                //  Layout videoFrame to the top
                layoutFromTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                // Layout the horizontal videos
                if (!blend) {
                    // video height + vastFooterLayout height
                    val contentHeight = videoView.measuredHeight + vastFooterLayout.measuredHeight
                    val startY = (height - contentHeight) / 2
                    layoutFromTop(videoFrame, startY, 0, width, Gravity.CENTER)
                    // Let the footer overlap the space left around the scaled video
                    val padding = (videoView.measuredHeight - videoView.scaledHeight) / 2
                    layoutFromTop(vastFooterLayout, startY + videoView.measuredHeight - padding, 0, width, Gravity.CENTER)
                } else {
                    // When blending, pad the view and center the content vertically
                    val smallSpace = resources.getDimensionPixelSize(R.dimen.item_space)
                    val mediumSpace = resources.getDimensionPixelSize(R.dimen.item_space_more)
                    // Padding is set during layout; the content below still lays out from x 0 to
                    // the full width.
                    setPadding(smallSpace, mediumSpace, smallSpace, mediumSpace)
                    // The footer only gets top padding
                    vastFooterLayout.setPadding(0, smallSpace, 0, 0)
                    val contentHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight + (if (promotedLabel.visibility != View.GONE) promotedLabel.measuredHeight else 0)
                    val startY = (height - contentHeight) / 2
                    var y = startY
                    // The value each layoutFromTop call returns is added to y, so the label, video
                    // and footer stack in order from the centered start.
                    y += layoutFromTop(promotedLabel, y, 0, width, Gravity.CENTER_VERTICAL)
                    y += layoutFromTop(videoFrame, y, 0, width, Gravity.CENTER)
                    layoutFromTop(vastFooterLayout, y, 0, width, Gravity.CENTER)
                }
            }
        } else {
            // Traditional layout
            layoutFromTop(promotedLabel, 0, horizontalPadding, rightEdge, Gravity.NO_GRAVITY)
            // Traditional vertical overlays the text near the bottom of a top-aligned video;
            // horizontal places the video under the label and the text under the video.
            if (vertical) {
                layoutFromBottom(videoText, height - resources.getDimensionPixelSize(R.dimen.item_space_extra), horizontalPadding, rightEdge, Gravity.CENTER_VERTICAL)
                layoutFromTop(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                layoutFromTop(videoText, getMeasuredHeightWithMargins(promotedLabel) + getMeasuredHeightWithMargins(videoFrame), horizontalPadding, rightEdge, Gravity.CENTER_VERTICAL)
                layoutFromTop(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
            }
        }
    }

    /**
     * Blended horizontal cards use theme colors and the bold typeface. Otherwise the item's own
     * colors are parsed, falling back to the theme text color and black, and the bold serif
     * typeface is used. The same colors go to all text views, the video containers and the view
     * itself.
     */
    private fun applyTheme() {
        val primaryText: Int
        val background: Int
        if (blend && !vertical) {
            primaryText = ViewUtils.getThemeColor(context, R.attr.textPrimary)
            background = ViewUtils.getThemeColor(context, R.attr.backgroundDefault)
            title.setTypeface(FlipboardManager.instance.boldTypeface)
        } else {
            primaryText = feedItem?.textColor?.let {
                ColorParser.parseColor(it)
            } ?: run {
                ViewUtils.getThemeColor(context, R.attr.textPrimary)
            }

            background = feedItem?.backgroundColor?.let {
                ColorParser.parseColor(it)
            } ?: run {
                Color.BLACK
            }
            title.setTypeface(FlipboardManager.instance.boldSerifTypeface)
        }

        title.setTextColor(primaryText)
        description.setTextColor(primaryText)
        callToActionView.setTextColor(primaryText)
        promotedLabel.setTextColor(primaryText)
        videoFrame.setBackgroundColor(background)
        videoView.setBackgroundColor(background)

        setBackgroundColor(background)
    }

    /**
     * Returns early when the ad has no vendor scripts, leaving any existing session in place. VAST
     * sessions attach to the video view, and traditional ones attach to the whole card.
     */
    fun setupVerification() {
        val vendorScripts = getItem()?.flintAd?.vendor_verification_scripts ?: return
        verificationSession = StandaloneNativeAd.create(if (isVast) videoView else this, context, vendorScripts)
    }

    /**
     * Always forwards the flag to the tracker and returns the value passed in.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        if (this.active != active) {
            this.active = active
        }
        return active
    }

    override fun onHidden(timeSpentMillis: Long) {
        // Reports loops as the loop count plus one, then resets the player, but only while the
        // video view is visible.
        videoInfo?.metric_values?.loops?.let { metric ->
            if (videoView.visibility == View.VISIBLE) {
                AdMetricsReporter.reportMetric(metric, (videoView.loopCount + 1).toLong(), feedItem?.flintAd, false, null, false)
                videoView.reset()
            }
        }
        if (isVast) {
            videoInfo?.metric_values?.playback_duration?.let { metric ->
                // Watched times of a millisecond or less are not reported.
                val durationMs = videoView.totalWatchedTime
                // Watch times of 1 ms or less are skipped.
                if (durationMs > 1) {
                    AdMetricsReporter.reportMetric(metric, durationMs, feedItem?.flintAd, false, null, false)
                }
            }
        }

        feedItem?.getAdMetricValues()?.viewed?.let {
            val viewCount = impressionCount.get()
            // Reports the time spent, together with the number of matching ad events since
            // onVisible, or null when none arrived.
            AdMetricsReporter.reportViewed(it, timeSpentMillis, null, if (viewCount != 0) viewCount else null, false)
        }

        subscription?.dispose()
        subscription = null

        // Traditional ads release their session and create a new one, so the next onVisible works
        // with a fresh session.
        if (!isVast) {
            verificationSession?.release()
            setupVerification()
        }
    }

    override fun onVisible() {
        // Pauses the session; only traditional ads also call show, while VAST sessions load from
        // the buffering listener.
        verificationSession?.pause()
        if (!isVast) verificationSession?.show()

        impressionCount.set(0)
        subscription = AdMetricsReporter.adEvents.observable
                .E {
                    // Matches by reference identity, so only events carrying this exact ad object
                    // are counted.
                    if (it === feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }
                .subscribe()
    }

    /**
     * Theme colors update immediately, but vertical detection and VAST styling change only when
     * onMeasure next sees a new size.
     */
    fun setBlend(blend: Boolean) {
        this.blend = blend
        applyTheme()
    }
}
