/*
 * Renders one feed item as a phone post card that picks one of four arrangements (no image, image
 * right, image on top, or full-bleed image with text over it) and then measures and positions its
 * child views for that arrangement. bind copies the item's text, tags, image or inline video into
 * the children and decides which of them are visible. onMeasure then chooses the arrangement once
 * through chooseLayout, sizes the title font and drops optional views that do not fit, and
 * onLayout places the children with the AdItemViewBase helpers. topOffset, layoutChosen,
 * commonImageWidth and the visibility flags set by bind and onMeasure carry state from one step to
 * the next.
 */
package flipboard.gui.section.item

import ads.ItemListUtils
import ads.TextLayoutUtils
import ads.VideoSources
import ads.getActivity
import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import listeners.AdSessionListener
import ads.toLayoutDirection
import flipboard.gui.section.SectionItemOpener
import flipboard.model.toValidItem
import ui.ViewUtils
import java.util.Locale
import kotlin.math.max

class FeedItemPostView(context: Context) :
    AdItemViewBase(context), StatusItemViewContract, AdSessionListener, CarouselPage {

    private val pinnedTagView: PinnedItemTag by bindView(R.id.item_post_pinned_tag)
    private val topicTagView: TopicTagView by bindView(R.id.item_post_topic_tag)
    private val paywallIndicatorView: PaywallIndicatorView by bindView(R.id.item_post_paywall_indicator)
    private val promotedTextView: TextView by bindView(R.id.item_post_promoted)
    private val playbackDurationTextView: TextView by bindView(R.id.item_post_playback_duration)
    private val titleView: FLStaticTextView by bindView(R.id.item_post_title)
    private val excerptView: FLStaticTextView by bindView(R.id.item_post_excerpt)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.item_post_publisher)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_image)
    private val imageAttributionView: TextView by bindView(R.id.item_post_image_attribution)
    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_video)
    private val videoIconView: ImageView by bindView(R.id.item_post_video_indicator)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_post_item_action_bar)
    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_attribution_small)
    private val itemSpaceDelegate = bindDimen(R.dimen.item_space)

    /**
     * The four arrangements; onMeasure and onLayout each branch on the current value.
     */
    enum class Layout2 {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_TOP, FULL_BLEED
    }

    /**
     * lateinit, so bind must have run with a non-null section and item before onAttachedToWindow,
     * setActive or onMeasure read these; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private lateinit var feedItem: FeedItem

    /**
     * Assigning a value restyles the children for that arrangement and marks it as chosen, so
     * onMeasure stops calling chooseLayout for this view.
     */
    var layout: Layout2 = Layout2.NO_IMAGE
        set(value) {
            field = value
            // Once true, every later onMeasure keeps whatever arrangement was assigned, including
            // one set from outside before the first measure.
            layoutChosen = true
            val isFullBleed = value == Layout2.FULL_BLEED
            if (isFullBleed) {
                // Full-bleed text sits on top of the picture, so both the image and the video get
                // a darkening foreground to keep the white title readable.
                imageView.setMediaViewGroupForeground(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.color.image_foreground_darkening,
                        null
                    )
                )
                videoView.setForeground(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.color.image_foreground_darkening,
                        null
                    )
                )
            }
            // Full bleed never shows the excerpt; for the other arrangements onMeasure can still
            // hide it when there is no room.
            excerptView.visibility = if (isFullBleed) GONE else View.VISIBLE
            // Only views that are currently visible are inverted; onMeasure sets these
            // visibilities from the tooSmall check before it assigns the layout, so a view hidden
            // at that moment keeps its old styling.
            smallAttributionView.takeIf { it.visibility != GONE }?.setInverted(isFullBleed)
            itemActionBar.takeIf { it.visibility != GONE }?.inverted = isFullBleed
            publisherAttributionView.takeIf { it.visibility != GONE }?.setInverted(isFullBleed)
            val textColor = when {
                isFullBleed -> ViewUtils.getColor(context, R.color.white)
                else -> ViewUtils.getThemeColor(context, R.attr.textPrimary)
            }
            titleView.setTextColor(textColor)
            // Only IMAGE_RIGHT wraps the excerpt around the image; onMeasure sets that float
            // itself, so every other arrangement clears it here.
            if (value !== Layout2.IMAGE_RIGHT) {
                excerptView.setFloatPosition(null, 0, 0)
            }
            // imageOrVideoView resolves to the video or the image depending on which one bind made
            // visible, so the arrangement should be assigned after bind.
            imageOrVideoView.visibility = if (value !== Layout2.NO_IMAGE) View.VISIBLE else GONE
            paywallIndicatorView.setOverlay(isFullBleed)
            // In FULL_BLEED and IMAGE_TOP the promoted label is laid out at the top offset, the
            // same place the picture starts, so it sits on the picture and needs white text on a
            // gray tint.
            val isLight = value === Layout2.FULL_BLEED || value === Layout2.IMAGE_TOP
            promotedTextView.setTextColor(
                if (isLight) ViewUtils.getColor(context, R.color.white)
                else ViewUtils.getThemeColor(context, R.attr.textPrimary)
            )
            val color = if (isLight) ViewUtils.getColor(
                context,
                R.color.gray_medium
            ) else ViewUtils.getThemeColor(context, R.attr.surfaceTertiary)
            ViewCompat.setBackgroundTintList(promotedTextView, ColorStateList.valueOf(color))

            // A new arrangement changes every child's size and position, so a full measure and
            // layout pass is requested.
            requestLayout()
        }

    /**
     * Passed to chooseLayout: mustFullBleed forces FULL_BLEED unless the item is a gallery post,
     * and canFullBleed is required before the image-size rule can pick FULL_BLEED.
     */
    var mustFullBleed: Boolean = false
    var canFullBleed: Boolean = false

    /**
     * Gallery posts load several croppable images and always use IMAGE_TOP; onMeasure switches
     * this flag off and rebinds a single image when the height left for images is too small.
     */
    @set:JvmName("setIsGalleryPost")
    var isGalleryPost: Boolean = false
    /**
     * When non-zero it fixes the image width used by IMAGE_RIGHT; after measuring, onMeasure
     * stores the real measured image width back here so later passes reuse it.
     */
    var commonImageWidth = 0
    /**
     * When false, bind always hides the topic tag.
     */
    var canShowTopicTag: Boolean = true

    /**
     * Vertical start for content anchored to the top in both onMeasure and onLayout; bind resets
     * it to 0.
     */
    private var topOffset = 0
    private var layoutChosen = false
    /**
     * Taken from the item's language in bind; IMAGE_RIGHT uses it to put the image on the left for
     * right-to-left text.
     */
    private var layoutDirection = View.LAYOUT_DIRECTION_LTR

    /**
     * Reading it returns true only when it was set true and VideoSources.canPrefetch() also
     * currently returns true, so the value read can differ from the value set.
     */
    var allowAutoPlay = false
        get() = field && VideoSources.canPrefetch()

    override fun getItem(): FeedItem = feedItem

    override fun getView(): FeedItemPostView = this

    init {
        View.inflate(context, R.layout.item_post_phone, this)
    }

    /**
     * Subscribes to the pinned state of the bound item so the pinned tag follows changes while the
     * view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section.observePinnedItem(this, feedItem.id).subscribe { pinned ->
            pinnedTagView.visibility = if (pinned) View.VISIBLE else GONE
        }
    }

    /**
     * Only stores the value for the next measure and layout; it triggers no relayout by itself and
     * always reports success.
     */
    override fun setTopOffset(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    /**
     * On activation it refreshes the paywall indicator and, when the item carries an ad, reports
     * an impression metric for it; the result simply echoes the argument.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            paywallIndicatorView.refresh()
            (feedItem.adHolder?.ad)?.let { ad ->
                AdMetricsReporter.reportMetric(
                    ad.impressionValue,
                    AdMetricsReporter.MetricType.IMPRESSION,
                    ad.impression_tracking_urls,
                    ad,
                    this
                )
            }
        }

        return active
    }

    /**
     * Only the full-bleed arrangement is selectable as a whole.
     */
    override fun isSelectable() = layout == Layout2.FULL_BLEED

    /**
     * Fills every child from the item and decides visibility for the title, excerpt, tags,
     * paywall, promoted label, image or video, and the video icon; the arrangement itself is
     * chosen later in onMeasure.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item returns before anything is touched, leaving the previously bound
        // content and the lateinit fields unchanged.
        section ?: return
        item ?: return
        this.section = section
        feedItem = item
        topOffset = 0
        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener { view ->
            onSmallAttributionClicked(section, item, view)
        }
        itemActionBar.bind(section, item, this)
        publisherAttributionView.bind(section, item)
        // Every text child gets the same direction so right-to-left items align consistently
        // across the card.
        layoutDirection = item.language.toLayoutDirection()
        imageAttributionView.layoutDirection = layoutDirection
        pinnedTagView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection

        // The title text is set only when non-blank; the next line hides the view otherwise, so
        // stale text from a previous item is never shown.
        item.strippedTitle.takeUnless { it.isNullOrBlank() }?.let { title ->
            titleView.setTextAndLanguage(title, item.language)
        }
        titleView.isVisible = !item.strippedTitle.isNullOrBlank()

        // Sections and videos show their description as the excerpt, all other items show the
        // stripped excerpt text.
        val excerptText = when {
            item.isSection || item.isVideo -> item.description
            else -> item.strippedExcerptText
        }

        excerptText.takeUnless { it.isNullOrBlank() }?.let {
            excerptView.setTextAndLanguage(it, item.language)
        }
        excerptView.isVisible = !excerptText.isNullOrBlank()

        // The topic tag is shown only when allowed, the item is not promoted, and its topic link
        // has a non-blank title; promoted items always hide it.
        when {
            canShowTopicTag && !item.isPromoted -> {
                val link = item.topicSectionLink
                val show = !link?.title.isNullOrBlank()
                link.takeIf { show }?.let { topicTagView.bind(section, item, it) }
                topicTagView.isVisible = show
                topicTagView.isSelected = true
            }

            else -> {
                topicTagView.visibility = GONE
            }
        }
        pinnedTagView.isVisible = item.pinned
        // The paywall indicator is hidden for items with an ad on the item itself or on its parent
        // group, even when paywall is true.
        paywallIndicatorView.isVisible =
            (item.flintAd == null && item.parentGroup?.flintAd == null) && item.paywall
        promotedTextView.isVisible = item.isPromoted

        // Inline video is used only when the item has an inline H264 video and auto-play is
        // allowed, which also requires canPrefetch; otherwise the static image is shown.
        val h264VideoItem = item.getInlineH264VideoItem()
        if (h264VideoItem != null && allowAutoPlay) {
            imageView.visibility = GONE
            videoView.visibility = View.VISIBLE
            // A clip URL, when present, is played instead of the full H264 URL.
            videoView.setVideoUrl(h264VideoItem.videoClipURL ?: h264VideoItem.h264URL)
            // Video size comes from the video item when both dimensions are non-zero; otherwise
            // from the item's image, and if there is no image no size is set.
            if (h264VideoItem.width != 0 && h264VideoItem.height != 0) {
                videoView.setVideoSize(h264VideoItem.width, h264VideoItem.height)
            } else {
                item.availableImage?.let { image ->
                    videoView.setVideoSize(
                        image.original_width,
                        image.original_height
                    )
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = GONE
            if (item.availableImage != null) {
                imageView.visibility = View.VISIBLE
                // The attribution is upper-cased with the default locale; a null attribution hides
                // the text view.
                val upper = item.imageAttribution?.uppercase(Locale.getDefault())
                ViewUtils.setTextOrGone(imageAttributionView, upper)
                bindImages()
            } else {
                imageView.visibility = GONE
                imageAttributionView.visibility = GONE
            }
        }


        // The icon is shown for an inline H264 or YouTube video item, or for the item itself when
        // it is a video, so a video item can show the icon over a still image.
        val showVideoIcon = item.getInlineH264OrYoutubeVideoItem() ?: item.takeIf { it.isVideo }
        if (showVideoIcon != null) {
            videoIconView.visibility = View.VISIBLE
            val i = showVideoIcon.duration
            // duration is in seconds and only positive values are shown; for example 125 becomes
            // "02:05", while 0 hides the duration text.
            ViewUtils.setTextOrGone(
                playbackDurationTextView,
                if (i > 0) DateUtils.formatElapsedTime(i.toLong()) else null
            )
        } else {
            videoIconView.visibility = GONE
            playbackDurationTextView.visibility = GONE
        }
    }

    /**
     * Items that do not convert to a valid item are ignored; otherwise the item opens from this
     * section with the "layout_button" label.
     */
    private fun onSmallAttributionClicked(section: Section, item: FeedItem, view: View?) {
        val validItem = item.toValidItem() ?: return
        SectionItemOpener.openItem(validItem, section, null, getActivity(), false, view, "layout_button")
    }

    /**
     * Gallery posts ask getCroppableImages with 4; other posts use the single available image. An
     * empty list leaves the image view as it was.
     */
    private fun bindImages() {
        val images = when {
            isGalleryPost -> feedItem.getCroppableImages(4)
            else -> listOfNotNull(feedItem.availableImage)
        }

        if (images.isNotEmpty()) {
            imageView.setImages(images, null, null)
        }
    }

    /**
     * Needs both the icon and the picture to be measured first; it hides the icon when it would
     * cover more than LARGE_ICON_RATIO of the picture in either direction. For example, with a 200
     * x 150 picture the limits are 160 x 120, so a 180 pixel wide icon is hidden.
     */
    private fun hideVideoIconIfLarge() {
        if (videoIconView.visibility == GONE) {
            return
        }

        val imageWidth = imageOrVideoView.measuredWidth
        val imageHeight = imageOrVideoView.measuredHeight
        val videoIconWidth = videoIconView.measuredWidth
        val videoIconHeight = videoIconView.measuredHeight
        if (videoIconWidth > imageWidth * LARGE_ICON_RATIO || videoIconHeight > imageHeight * LARGE_ICON_RATIO) {
            videoIconView.visibility = GONE
        }
    }

    /**
     * Places children using the visibilities and sizes from onMeasure; the footer (small
     * attribution and action bar) always sits at the bottom, and the rest is arranged per layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val offset = topOffset

        val availableWidth = right - left
        val availableHeight = bottom - top
        val l = AdItemViewBase
        // Each layoutFromBottom result is subtracted, so bottomAfterAttributions becomes the y
        // just above the footer. For example, with a height of 800 and footer heights of 0 and 96,
        // it is 704.
        var bottomAfterAttributions = availableHeight - l.layoutFromBottom(
            smallAttributionView,
            availableHeight,
            0,
            availableWidth,
            Gravity.CENTER
        ) - l.layoutFromBottom(
            itemActionBar,
            availableHeight,
            0,
            availableWidth,
            Gravity.CENTER
        )
        when (layout) {
            // The picture fills the whole view; the title, topic tag and pinned tag are then
            // stacked upward from just above the footer, so they sit over the picture.
            Layout2.FULL_BLEED -> {
                l.layoutFromTop(
                    paywallIndicatorView,
                    offset,
                    0,
                    availableWidth,
                    Gravity.START
                )
                l.layoutFromTop(
                    promotedTextView,
                    offset,
                    0,
                    availableWidth,
                    Gravity.START
                )
                // The whole view is filled, matching the exact full-size measure done in
                // onMeasure.
                l.layoutFill(imageOrVideoView, 0, 0, availableWidth, availableHeight)

                l.layoutFill(
                    videoIconView,
                    imageOrVideoView.left,
                    imageOrVideoView.top,
                    imageOrVideoView.right,
                    imageOrVideoView.bottom
                )

                // The publisher and the duration share one row, at the start and at the end, so
                // the row height is the taller of the two.
                l.layoutFromBottom(
                    publisherAttributionView,
                    bottomAfterAttributions,
                    0,
                    availableWidth,
                    Gravity.START
                )
                l.layoutFromBottom(
                    playbackDurationTextView,
                    bottomAfterAttributions,
                    0,
                    availableWidth,
                    Gravity.END
                )
                bottomAfterAttributions -= max(
                    l.getMeasuredHeightWithMargins(publisherAttributionView),
                    l.getMeasuredHeightWithMargins(playbackDurationTextView)
                )

                bottomAfterAttributions -= l.layoutFromBottom(
                    titleView,
                    bottomAfterAttributions,
                    0,
                    availableWidth,
                    Gravity.START
                )

                bottomAfterAttributions -= l.layoutFromBottom(
                    topicTagView,
                    bottomAfterAttributions,
                    0,
                    availableWidth,
                    Gravity.START
                )

                l.layoutFromBottom(
                    pinnedTagView,
                    bottomAfterAttributions,
                    0,
                    availableWidth,
                    Gravity.START
                )

                // The image attribution goes in the bottom end corner of the whole view, below the
                // footer line.
                l.layoutFromBottom(imageAttributionView, availableHeight, 0, availableWidth, Gravity.END)
            }
            // The picture starts at the top offset; the topic tag, pinned tag and duration are
            // laid upward from the picture's bottom, so they overlay it, and the remaining text is
            // stacked below it.
            Layout2.IMAGE_TOP -> {
                l.layoutFromTop(promotedTextView, offset, 0, availableWidth, Gravity.START)

                var imageTop = offset
                // imageTop starts at the picture's top and becomes the y right below the picture
                // once its height is added.
                imageTop += l.layoutFromTop(imageOrVideoView, imageTop, 0, availableWidth, Gravity.CENTER)
                l.layoutFill(
                    videoIconView,
                    imageOrVideoView.left,
                    imageOrVideoView.top,
                    imageOrVideoView.right,
                    imageOrVideoView.bottom
                )

                val topicTagHeight = l.layoutFromBottom(
                    topicTagView,
                    imageTop,
                    0,
                    availableWidth,
                    Gravity.START
                )
                // The pinned tag is placed directly above the topic tag by subtracting the tag
                // height returned on the previous call.
                l.layoutFromBottom(
                    pinnedTagView,
                    imageTop - topicTagHeight,
                    0,
                    availableWidth,
                    Gravity.START
                )

                l.layoutFromBottom(playbackDurationTextView, imageTop, 0, availableWidth, Gravity.END)

                // From here on the attribution, paywall, title and publisher are stacked downward
                // under the picture, and the excerpt takes what remains.
                imageTop += l.layoutFromTop(imageAttributionView, imageTop, 0, availableWidth, Gravity.END)
                imageTop += l.layoutFromTop(
                    paywallIndicatorView,
                    imageTop,
                    0,
                    availableWidth,
                    Gravity.START
                )
                imageTop += l.layoutFromTop(titleView, imageTop, 0, availableWidth, Gravity.START)
                imageTop += l.layoutFromTop(
                    publisherAttributionView,
                    imageTop,
                    0,
                    availableWidth,
                    Gravity.START
                )
                l.layoutFromTop(excerptView, imageTop, 0, availableWidth, Gravity.START)
            }
            // Text rows are stacked from the top; the picture then starts at the title's bottom on
            // the right, or on the left for right-to-left items, and is limited to the space above
            // the footer.
            Layout2.IMAGE_RIGHT -> {
                var top = offset

                top += l.layoutFromTop(promotedTextView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(pinnedTagView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(topicTagView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(paywallIndicatorView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(titleView, top, 0, availableWidth, Gravity.START)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    l.layoutFromLeft(imageOrVideoView, 0, top, bottomAfterAttributions, Gravity.TOP)
                } else {
                    l.layoutFromRight(imageOrVideoView, availableWidth, top, bottomAfterAttributions, Gravity.TOP)
                }
                // The duration sits on the picture's bottom edge, using the picture's own left and
                // right bounds.
                l.layoutFromBottom(
                    playbackDurationTextView,
                    imageOrVideoView.bottom,
                    imageOrVideoView.left,
                    imageOrVideoView.right,
                    Gravity.END
                )

                l.layoutFill(
                    videoIconView,
                    imageOrVideoView.left,
                    imageOrVideoView.top,
                    imageOrVideoView.right,
                    imageOrVideoView.bottom
                )

                // The image attribution goes right under the picture; getMeasuredHeightWithMargins
                // gives the picture height including its margins.
                l.layoutFromTop(
                    imageAttributionView,
                    top + l.getMeasuredHeightWithMargins(imageOrVideoView),
                    0,
                    availableWidth,
                    Gravity.END
                )

                // The publisher and excerpt keep stacking from the title bottom beside the
                // picture; the excerpt's float setting from onMeasure keeps its lines clear of the
                // picture.
                top += l.layoutFromTop(
                    publisherAttributionView,
                    top,
                    0,
                    availableWidth,
                    Gravity.START
                )

                l.layoutFromTop(excerptView, top, 0, availableWidth, Gravity.START)
            }
            // A plain top-down stack with no picture.
            Layout2.NO_IMAGE -> {
                var top = offset
                top += l.layoutFromTop(promotedTextView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(pinnedTagView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(topicTagView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(paywallIndicatorView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(titleView, top, 0, availableWidth, Gravity.START)
                top += l.layoutFromTop(
                    publisherAttributionView,
                    top,
                    0,
                    availableWidth,
                    Gravity.START
                )
                l.layoutFromTop(
                    excerptView,
                    top,
                    0,
                    availableWidth,
                    Gravity.START
                )
            }
        }
    }

    /**
     * Takes the whole size it is offered, hides or shows optional children, picks the layout if
     * none is chosen yet, and measures each child for that layout. offsetTop is the running total
     * of height used, including the footer, rather than a y position.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var offsetTop = topOffset
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(availableWidth, availableHeight)
        // rawWidth and rawHeight are the size in dp; all the size thresholds below are in dp.
        val scale = getActivity().resources.displayMetrics.density
        val rawWidth = availableWidth / scale
        val rawHeight = availableHeight / scale
        // At least 100 dp of height is kept for text; at density 3 that is 300 pixels.
        val minTextHeight = (100 * scale).toInt()
        val titleLength = titleView.text.length
        val availableImage = feedItem.availableImage
        val imageWidth = availableImage?.original_width ?: 0
        val imageHeight = availableImage?.original_height ?: 0

        val imageOrVideoViewParams = imageOrVideoView.layoutParams as MarginLayoutParams
        val pinnedTagViewParams = pinnedTagView.layoutParams as MarginLayoutParams
        val topicTagViewParams = topicTagView.layoutParams as MarginLayoutParams
        val paywallIndicatorViewParams = paywallIndicatorView.layoutParams as MarginLayoutParams
        val promotedTextViewParams = promotedTextView.layoutParams as MarginLayoutParams
        val playbackDurationTextViewParams = playbackDurationTextView.layoutParams as MarginLayoutParams

        // && binds tighter than ||, so the view is too small below 180 dp high or 220 dp wide, or
        // below 200 dp high when the item has item action bar attribution. For example, 190 x 300
        // dp counts only in the last case.
        val tooSmall = rawHeight <= 180 || rawWidth <= 220 || rawHeight <= 200 && feedItem.hasItemActionBarAttribution()
        itemActionBar.visibility = if (tooSmall) GONE else View.VISIBLE
        // The action bar and the small attribution are never visible together: small views get the
        // compact attribution when it has content, larger views get the action bar.
        smallAttributionView.visibility =
            if (tooSmall && smallAttributionView.hasContent()) View.VISIBLE else GONE
        publisherAttributionView.visibility =
            if (!tooSmall && publisherAttributionView.text.length > 0) View.VISIBLE else GONE

        measureView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        val l = AdItemViewBase
        // The footer is counted first so every later height check leaves room for it.
        offsetTop += l.getMeasuredHeightWithMargins(itemActionBar) + l.getMeasuredHeightWithMargins(
            smallAttributionView
        )

        if (!layoutChosen) {
            if (isGalleryPost) {
                // A gallery needs at least 200 dp of image height after the footer and the minimum
                // text height; otherwise it falls back to one image and rebinds. At density 3 and
                // a height of 1500 pixels with a 150 pixel footer: 1500 - 150 - 300 = 1050, which
                // is enough.
                val remainingHeight = availableHeight - offsetTop - minTextHeight
                if (remainingHeight < (200 * scale).toInt()) {
                    isGalleryPost = false
                    bindImages()
                }
            }

            val heightMinusOffset = availableHeight - offsetTop
            // chooseLayout gets the height below the footer for text checks and the full height
            // for the full-bleed check, because a full-bleed picture extends under the footer.
            layout = chooseLayout(
                availableWidth, heightMinusOffset, availableHeight, feedItem, mustFullBleed,
                canFullBleed, isGalleryPost
            )
        }

        when (layout) {
            // The picture takes exactly the whole view; the text heights are accumulated so the
            // title size is chosen for the height left above the footer, tags and publisher row.
            Layout2.FULL_BLEED -> {
                paywallIndicatorViewParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                promotedTextViewParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
                pinnedTagViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                // The topic tag drops its top margin when the pinned tag above it is visible, so
                // the two stay together.
                topicTagViewParams.setMargins(itemSpace, if (pinnedTagView.isVisible) 0 else itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                offsetTop += l.getMeasuredHeightWithMargins(pinnedTagView) + l.getMeasuredHeightWithMargins(topicTagView)

                playbackDurationTextViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // The publisher row is measured with the duration's width already used, because
                // the two share a row in onLayout.
                measureChildWithMargins(
                    publisherAttributionView, widthMeasureSpec,
                    l.getMeasuredWidthWithMargins(playbackDurationTextView), heightMeasureSpec, offsetTop
                )
                offsetTop += max(
                    l.getMeasuredHeightWithMargins(publisherAttributionView),
                    l.getMeasuredHeightWithMargins(playbackDurationTextView)
                )

                imageOrVideoViewParams.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY))
                // Must follow the picture measure, since it compares the icon with the picture's
                // measured size.
                hideVideoIconIfLarge()

                updateTitleSize(
                    rawWidth,
                    rawHeight,
                    availableWidth,
                    titleLength,
                    availableHeight - offsetTop
                )
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)

                measureView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }
            // The rows under the picture (attribution, publisher, paywall) are measured before the
            // picture, so the picture may only take the remaining height with AT_MOST.
            Layout2.IMAGE_TOP -> {
                promotedTextViewParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
                pinnedTagViewParams.setMargins(itemSpace, itemSpace, itemSpace, if (topicTagView.isVisible) 0 else itemSpace)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                topicTagViewParams.setMargins(itemSpace, if (pinnedTagView.isVisible) 0 else itemSpace, itemSpace, itemSpace)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                playbackDurationTextViewParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)


                measureView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                offsetTop += l.getMeasuredHeightWithMargins(imageAttributionView)

                measureChildWithMargins(
                    publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec,
                    offsetTop
                )
                offsetTop += l.getMeasuredHeightWithMargins(publisherAttributionView)

                paywallIndicatorViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    paywallIndicatorView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    offsetTop
                )
                offsetTop += l.getMeasuredHeightWithMargins(paywallIndicatorView)


                imageOrVideoViewParams.setMargins(0, 0, 0, 0)

                // For galleries the minimum text height is also held back, so the title is not
                // squeezed out by the image grid.
                val availableImageHeight =
                    (if (isGalleryPost) availableHeight - offsetTop - minTextHeight else availableHeight - offsetTop)

                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableImageHeight, MeasureSpec.AT_MOST))
                hideVideoIconIfLarge()

                offsetTop += l.getMeasuredHeightWithMargins(imageOrVideoView)
                updateTitleSize(rawWidth, rawHeight, availableWidth, titleLength, availableHeight - offsetTop)

                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)

                // When the title gets no height, the publisher row is dropped and the title
                // measured again; if it is still zero, the paywall row is dropped too.
                if (titleView.measuredHeight == 0) {
                    offsetTop -= l.getMeasuredHeightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                    if (titleView.measuredHeight == 0) {
                        offsetTop -= l.getMeasuredHeightWithMargins(paywallIndicatorView)
                        paywallIndicatorView.visibility = GONE
                        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                    }
                }
                offsetTop += l.getMeasuredHeightWithMargins(titleView)

                // The excerpt is kept only if more than minLines lines fit; for example, with
                // lineHeight 40 and minLines 2, more than 80 pixels must remain.
                if (availableHeight - offsetTop > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setFloatPosition(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                } else {
                    excerptView.visibility = GONE
                }
            }
            // Text rows are measured first, then the picture gets a column beside the remaining
            // text and the excerpt flows around it.
            Layout2.IMAGE_RIGHT -> {
                promotedTextViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(promotedTextView, widthMeasureSpec, heightMeasureSpec)
                offsetTop += l.getMeasuredHeightWithMargins(promotedTextView)

                pinnedTagViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                offsetTop += l.getMeasuredHeightWithMargins(pinnedTagView)

                topicTagViewParams.setMargins(itemSpace, if (pinnedTagView.isVisible) 0 else itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                offsetTop += l.getMeasuredHeightWithMargins(topicTagView)

                paywallIndicatorViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    paywallIndicatorView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    offsetTop
                )
                offsetTop += l.getMeasuredHeightWithMargins(paywallIndicatorView)

                updateTitleSize(rawWidth, rawHeight, availableWidth, titleLength, availableHeight - offsetTop)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                offsetTop += l.getMeasuredHeightWithMargins(titleView)

                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageOrVideoViewParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageOrVideoViewParams.setMargins(0, itemSpace, itemSpace, 0)
                }

                // The picture height is limited to the space left below the title, minus its own
                // vertical margins.
                val maxHeight = availableHeight - offsetTop -
                        imageOrVideoViewParams.topMargin - imageOrVideoViewParams.bottomMargin
                // The starting width is half the width after margins, with the height following
                // the source aspect. For example, with width 1000 and margin 30: 485 wide, and an
                // 800 x 600 source gives 363 high; if maxHeight is 300, the width shrinks to 300 *
                // 800 / 600 = 400.
                var imageWidthInt = (availableWidth - imageOrVideoViewParams.leftMargin - imageOrVideoViewParams.rightMargin) / 2
                val imageHeightInt = imageWidthInt * imageHeight / imageWidth
                if (imageHeightInt > maxHeight) {
                    imageWidthInt = maxHeight * imageWidth / imageHeight
                }
                // A stored commonImageWidth replaces the computed width entirely, even if it is
                // larger.
                if (commonImageWidth != 0) {
                    imageWidthInt = commonImageWidth
                }

                val imageAndAttributionWidth: Int
                // Pictures 100 pixels wide or narrower are dropped along with their attribution,
                // and the text then uses the full width.
                if (imageWidthInt > 100) {
                    measureChildWithMargins(
                        imageAttributionView,
                        MeasureSpec.makeMeasureSpec(imageWidthInt, MeasureSpec.AT_MOST),
                        0,
                        heightMeasureSpec,
                        offsetTop
                    )
                    val attributionHeight = l.getMeasuredHeightWithMargins(imageAttributionView)
                    // The attribution height is taken out of maxHeight first so the picture and
                    // its caption fit together below the title.
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(imageWidthInt, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxHeight - attributionHeight, MeasureSpec.AT_MOST)
                    )
                    hideVideoIconIfLarge()
                    imageAndAttributionWidth = l.getMeasuredWidthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth // use actual image width
                } else {
                    imageOrVideoView.visibility = GONE
                    imageAttributionView.visibility = GONE
                    imageAndAttributionWidth = 0
                }

                playbackDurationTextViewParams.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                // The publisher row is measured with the picture column's width already used,
                // because it sits beside the picture.
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, imageAndAttributionWidth, heightMeasureSpec, offsetTop)
                offsetTop += l.getMeasuredHeightWithMargins(publisherAttributionView)

                if (availableHeight - offsetTop > excerptView.lineHeight * excerptView.minLines) {
                    // The publisher row already sits beside the picture, so its height is
                    // subtracted from the picture plus attribution height to get how far down from
                    // the excerpt's top the picture still reaches.
                    val floatTop = l.getMeasuredHeightWithMargins(imageOrVideoView) + l.getMeasuredHeightWithMargins(
                        imageAttributionView
                    ) - l.getMeasuredHeightWithMargins(publisherAttributionView)
                    val excerptParams = excerptView.layoutParams as MarginLayoutParams
                    // The width passed is the text width left beside the picture after the
                    // excerpt's own margins.
                    excerptView.setFloatPosition(
                        FLStaticTextView.FloatPosition.TOP_RIGHT,
                        availableWidth - imageAndAttributionWidth -
                                excerptParams.leftMargin - excerptParams.rightMargin,
                        floatTop
                    )
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                } else {
                    excerptView.visibility = GONE
                }
            }
            // Rows are measured in this order, so the title is sized before the promoted, paywall
            // and tag rows; the topic tag and excerpt are dropped when the remaining height runs
            // out.
            Layout2.NO_IMAGE -> {
                videoIconView.visibility = GONE
                playbackDurationTextView.visibility = GONE

                measureChildWithMargins(
                    publisherAttributionView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    offsetTop
                )
                offsetTop += l.getMeasuredHeightWithMargins(publisherAttributionView)

                val availableHeightForTitle = availableHeight - offsetTop
                // The title size is chosen before the promoted, paywall and tag rows are counted,
                // so it sees more height than is left for it in the end.
                updateTitleSize(rawWidth, rawHeight, availableWidth, titleLength, availableHeightForTitle)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                offsetTop += l.getMeasuredHeightWithMargins(titleView)

                promotedTextViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    promotedTextView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    offsetTop
                )
                offsetTop += l.getMeasuredHeightWithMargins(promotedTextView)

                paywallIndicatorViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    paywallIndicatorView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    offsetTop
                )
                offsetTop += l.getMeasuredHeightWithMargins(paywallIndicatorView)

                pinnedTagViewParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthMeasureSpec, heightMeasureSpec)
                offsetTop += l.getMeasuredHeightWithMargins(pinnedTagView)

                topicTagViewParams.setMargins(itemSpace, if (pinnedTagView.isVisible) 0 else itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                val topicTagHeight = l.getMeasuredHeightWithMargins(topicTagView)

                // The topic tag is hidden when it would overflow the view, and its height is then
                // not counted.
                if (offsetTop + topicTagHeight > availableHeight) {
                    topicTagView.visibility = GONE
                } else {
                    offsetTop += topicTagHeight
                }

                val availableHeightForExcerpt = availableHeight - offsetTop
                if (availableHeightForExcerpt > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setFloatPosition(null, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                } else {
                    // When the excerpt doesn't fit but the topic tag is visible, the tag is traded
                    // for the excerpt if that frees enough space. For example, minimum 80 pixels,
                    // 60 remaining and a 50 pixel tag: 110 > 80, so the tag is hidden and the
                    // excerpt is measured.
                    val minExcerptHeight = (excerptView.lineHeight * excerptView.minLines).toFloat()
                    if (topicTagView.isVisible && availableHeightForExcerpt + topicTagHeight > minExcerptHeight) {
                        topicTagView.visibility = GONE
                        offsetTop -= topicTagHeight
                        excerptView.setFloatPosition(null, 0, 0)
                        measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, offsetTop)
                    } else {
                        excerptView.visibility = GONE
                    }
                }
            }
        }
    }

    /**
     * Whichever of the video or the image bind made visible; the image view is returned when the
     * video is not visible, even if the image view is hidden.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    private val itemSpace: Int
        get() = itemSpaceDelegate.value

    /**
     * Video playback follows the page state only when the video is shown and auto-play is allowed;
     * the image view is told the page state whenever it is visible.
     */
    override fun setCarouselPageActive(pageActive: Boolean) {
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(pageActive)
            videoView.setAutoPlay(pageActive)
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        if (imageView.visibility == View.VISIBLE) {
            imageView.setPageActive(pageActive)
        }
    }

    /**
     * Starts from a font size chosen by dp size, then steps down one size at a time while
     * TextLayoutUtils.fits reports that the title does not fit the given width, height and
     * maxLines.
     */
    private fun updateTitleSize(
        rawWidth: Float,
        rawHeight: Float,
        width: Int,
        titleLength: Int,
        availableHeightForTitle: Int,
    ) {
        var titleFont = when {
            // Under 230 dp wide or 130 dp high gives tiny, under 370 dp high gives small,
            // otherwise normal; for example, 360 x 300 dp starts at small.
            rawWidth < 230 || rawHeight < 130 -> R.dimen.section_post_title_tiny
            rawHeight < 370 -> R.dimen.section_post_title_small_phone
            else -> R.dimen.section_post_title_normal_phone
        }

        var titleFontSize = getActivity().resources.getDimensionPixelSize(titleFont)
        val params = titleView.layoutParams as MarginLayoutParams
        val availableWidthForTitle = width - params.leftMargin - params.rightMargin
        // Step the title font down until the title fits or the smallest size is reached
        while (titleFont != R.dimen.section_post_title_tiny && !TextLayoutUtils.fits(
                1.8,
                availableWidthForTitle,
                availableHeightForTitle,
                titleLength,
                titleView.maxLines,
                titleFontSize,
                titleView.typeface
            )
        ) {
            // Normal goes to small and small goes to tiny; the loop test stops at tiny, so the
            // loop always ends.
            titleFont = when {
                titleFont == R.dimen.section_post_title_normal_phone -> R.dimen.section_post_title_small_phone
                titleFont == R.dimen.section_post_title_small_phone -> R.dimen.section_post_title_tiny
                else -> titleFont
            }

            titleFontSize = getActivity().resources.getDimensionPixelSize(titleFont)
        }
        // The final size is applied in pixels, read again from the last chosen dimension.
        titleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getActivity().resources.getDimensionPixelSize(titleFont).toFloat()
        )
    }

    companion object {
        /**
         * The largest share of the picture's width or height the video icon may cover before
         * hideVideoIconIfLarge hides it.
         */
        private const val LARGE_ICON_RATIO = 0.8f

        /**
         * Pure choice of arrangement from the item and the available size; the checks go in order:
         * no item, gallery, forced full bleed, no image, too small, unknown image size, full
         * bleed, image on top, image right, and finally no image.
         */
        fun chooseLayout(
            widthPixels: Int,
            heightPixels: Int,
            fullBleedHeight: Int,
            item: FeedItem?,
            mustFullBleed: Boolean,
            canFullBleed: Boolean,
            isGalleryPost: Boolean,
        ): Layout2 {
            item ?: return Layout2.NO_IMAGE

            val scale = FlipboardManager.instance.resources.displayMetrics.density
            val rawWidth = (widthPixels / scale).toInt()
            val rawHeight = (heightPixels / scale).toInt()

            // Gallery posts get IMAGE_TOP even when mustFullBleed is set, and mustFullBleed gives
            // FULL_BLEED even without an image.
            return if (isGalleryPost) {
                Layout2.IMAGE_TOP
            } else if (mustFullBleed) {
                Layout2.FULL_BLEED
            } else {
                val availableImage = item.availableImage
                if (availableImage == null) {
                    Layout2.NO_IMAGE
                } else if (widthPixels == 0 || heightPixels == 0 || rawWidth * rawHeight < (140 * 150)) {
                    Layout2.NO_IMAGE
                } else {
                    val imageWidth = availableImage.original_width
                    val imageHeight = availableImage.original_height
                    if (imageWidth == 0 || imageHeight == 0) {
                        Layout2.NO_IMAGE
                    } else {
                        val minFullBleedFraction = 0.7

                        val maxPortraitFraction = 1.3

                        val rawFullBleedHeight = (fullBleedHeight / scale).toInt()

                        // Height of the image when scaled to the full available width
                        val scaledImageHeight = imageHeight.toFloat() / imageWidth.toFloat() * widthPixels

                        val rawScaledImageHeight = scaledImageHeight / scale

                        // rawWidth / maxPortraitFraction divides as a Double; for example, at 360
                        // dp it is about 276.9, so only images wider than that many source pixels
                        // pass.
                        val shouldOverlayText = imageWidth > rawWidth / maxPortraitFraction

                        // Large image (more than 70% of the full bleed height) overlaid with the item title.
                        if (canFullBleed && rawScaledImageHeight / rawFullBleedHeight > minFullBleedFraction && shouldOverlayText && (!availableImage.isGraphic || item.getInlineH264VideoItem() != null)) {
                            Layout2.FULL_BLEED
                        } else {
                            // The dp height left under the picture when it spans the full width;
                            // for example, (1500 - 607.5) / 3 gives 297.
                            val availableHeightForText = ((heightPixels - scaledImageHeight) / scale).toInt()
                            // Titles longer than 3 characters need 40 dp and longer than 30 need
                            // 80 dp; an empty or null title needs 0.
                            val rawHeightRequiredForLargerTextSize = 40 * (if ((item.strippedTitle?.length ?: 0) > 3) 1 else 0) + 40 * (if ((item.strippedTitle?.length ?: 0) > 30) 1 else 0)
                            // IMAGE_TOP needs more text room than that, a landscape source, and
                            // the same width test as full bleed.
                            if (availableHeightForText > rawHeightRequiredForLargerTextSize
                                &&
                                imageWidth > imageHeight && shouldOverlayText
                            ) {
                                Layout2.IMAGE_TOP
                            } else if (rawHeight >= 180 && rawHeight * (imageWidth.toFloat() / imageHeight) / rawWidth > 0.5f) {
                                Layout2.IMAGE_RIGHT
                            } else {
                                Layout2.NO_IMAGE
                            }
                        }
                    }
                }
            }
        }
    }
}
