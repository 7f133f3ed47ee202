/*
 * Renders one feed post as a tablet card. bind copies the item's title, excerpt, images and
 * attribution into the inflated child views. onMeasure then picks one of six image arrangements
 * from the content size, the image's original dimensions and the two full-bleed flags, and
 * onLayout places the children for that choice. The choice is kept in imageLayout between the
 * passes, so onLayout relies on the latest onMeasure, and onMeasure reads the item stored by bind,
 * so bind must have run with non-null arguments first. Taps on the images and the two buttons go
 * through companion helpers that forward to the card's own click handling, open the flip flow or
 * run the overflow action.
 */
package flipboard.gui.section.item

import ui.ViewUtils.setText as bindText
import ui.ViewUtils.getThemeColor as getAttrColor
import util.loadDrawable
import ads.getActivity
import ads.toLayoutDirection
import flipboard.core.R as AppResources
import flipboard.gui.AdItemViewBase
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.applyMargins
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.ItemActions
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.getExcerptPrefix
import flipboard.gui.section.SectionActions.openFlip
import flipboard.gui.section.SectionActions.performSectionAction
import flipboard.model.FeedItem
import flipboard.service.Section
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.max

/**
 * Reports exactly the sizes carried by the incoming measure specs, whatever their mode, and
 * positions every child itself in onLayout according to the arrangement chosen during measuring.
 */
class PostTabletItemView(context: Context) : AdItemViewBase(context), flipboard.gui.section.item.SectionItemView {
    init {
        // Inflating with this view as the root attaches the layout's children directly under it,
        // where the bindView delegates below find them by their ids.
        LayoutInflater.from(context).inflate(AppResources.layout.item_post_tablet, this)
        run {
            val space = resources.getDimensionPixelSize(AppResources.dimen.item_space)
            // The same item_space padding goes on all four sides; onMeasure subtracts it from the
            // spec sizes to get the content area that most arrangements work within.
            setPadding(space, space, space, space)
            // Turned off because the full-bleed arrangements place the image at x = 0, y = 0 with
            // the full spec width, inside the padding, and it must draw there rather than be
            // clipped.
            clipToPadding = false
        }
    }

    private val excerptTextView: FLStaticTextView by bindView(this, AppResources.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by bindView(this, AppResources.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by bindView(this, AppResources.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by bindView(this, AppResources.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by bindView(this, AppResources.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by bindView(this, AppResources.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(this, AppResources.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by bindView(this, AppResources.id.item_post_tablet_attribution)

    /**
     * Spacing used both as a margin around the buttons and text and as the gutter between the
     * image column and the text column.
     */
    private val gap: Int by bindDimen(this, AppResources.dimen.item_space_mini)

    /**
     * Resolved once from the theme at construction; every arrangement except FULL_BLEED colors the
     * title with it.
     */
    private val primaryTextColor = getAttrColor(context, AppResources.attr.textPrimary)
    /**
     * Used only in FULL_BLEED, where the title is laid out on top of the darkened image.
     */
    private val colorTitleInverted: Int by bindColor(this, AppResources.color.white)

    /**
     * Written at each onMeasure and read by the next onLayout; stays NO_IMAGE until the first
     * measure.
     */
    private var imageLayout = ImageLayout.NO_IMAGE
    /**
     * Set only by bind, so getItem and onMeasure throw UninitializedPropertyAccessException if
     * they run before a bind with non-null arguments.
     */
    private lateinit var feedItem: FeedItem

    /**
     * When true, isFullBleed reports true and onMeasure picks a full-bleed arrangement for any
     * item with a usable image, skipping the aspect-ratio checks; it is read at measure time, so a
     * change takes effect only after a new measure.
     */
    var mustFullBleed = false
    /**
     * Consulted only when mustFullBleed is true, where it selects FULL_BLEED_ONE_UP instead of
     * FULL_BLEED.
     */
    var oneUp = false

    /**
     * Handed to the image group in bind, so a tap or long press on an image acts like one on the
     * whole card.
     */
    private val clickListener = View.OnClickListener { dispatchClick(this, it) }
    private val longClickListener = View.OnLongClickListener { dispatchLongClick(this, it) }

    /**
     * NO_IMAGE is also chosen when the item has an image but the content area or the image's
     * original size is zero.
     */
    private enum class ImageLayout {
        NO_IMAGE, FULL_BLEED, FULL_BLEED_ONE_UP, IMAGE_TOP, IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Returns false and never uses the offset.
     */
    override fun setTopOffset(offset: Int) = false

    override fun getItem() = feedItem

    override fun getView() = this

    /**
     * Returns before touching any view when either section or item is null, so the views keep what
     * the previous bind set. Otherwise it stores the item, applies the language's layout
     * direction, fills the texts and images, and rewires both buttons to the new section and item.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        section ?: return
        item ?: return

        feedItem = item
        // The direction goes to the root and to both text views, so the title and excerpt follow
        // the item's language.
        item.language.toLayoutDirection().also {
            layoutDirection = it
            titleTextView.layoutDirection = it
            excerptTextView.layoutDirection = it
        }

        bindText(titleTextView, item.strippedTitle)

        // Falls back to the primary item's plainText when there is no stripped excerpt; if both
        // are null or blank, the excerpt view is hidden below.
        val plainText = item.strippedExcerptText ?: item.primaryItem.plainText

        val excerptVisible: Boolean
        if (plainText.isNullOrBlank()) {
            excerptVisible = false
        } else {
            excerptVisible = true

            val authorDisplayText = getExcerptPrefix(section, item)
            // With a prefix "P" and text "T" the excerpt reads "P • T"; a null or blank prefix
            // leaves the text unchanged.
            val text = if (authorDisplayText.isNullOrBlank()) {
                plainText
            } else "$authorDisplayText \u2022 $plainText"

            excerptTextView.setTextAndLanguage(text, item.language)
        }

        excerptTextView.visibility = if (excerptVisible) View.VISIBLE else View.GONE

        val availableImage = item.availableImage
        if (availableImage != null) {
            // When there are no croppable images the list falls back to the single availableImage,
            // so setImages always receives at least one image.
            val allImages = item.getCroppableImages(4)
            val images = if (allImages.isEmpty()) listOf(availableImage) else allImages

            imageView.setImages(images, clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            // The attribution is upper-cased before binding; a null attribution stays null.
            bindText(imageAttributionTextView, item.imageAttribution?.uppercase())
        } else {
            // With no image both views are hidden, and onMeasure will choose NO_IMAGE because
            // availableImage is null there too.
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)
        // The flip button is visible only when the item's link can be shared; otherwise it gets
        // HIDDEN_VISIBILITY, which is GONE.
        flipButton.setVisibility(if (item.canShareLink) VISIBLE else HIDDEN_VISIBILITY)
        // Both listeners are replaced on every bind, so each one captures the section and item of
        // the current bind.
        flipButton.setOnClickListener { onFlipButtonClick(this, section, item, it) }
        overflowButton.setOnClickListener { onOverflowButtonClick(this, section, item, it) }
    }

    override fun isFullBleed() = mustFullBleed

    /**
     * Works in three steps: pick the title size, pick imageLayout, then measure the children for
     * that layout so each one's height and reserved width feeds the next one's offsets.
     * Arrangement-specific colors, inversion and foregrounds are also applied here, because they
     * depend on the choice.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val specHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // Content size is the spec size minus padding. For example, a 1000 x 700 spec with 16 px
        // padding gives 968 x 668.
        val viewWidth = specWidth - paddingLeft - paddingRight
        val viewHeight = specHeight - paddingTop - paddingBottom

        val density = resources.displayMetrics.density
        val viewWidthDp = viewWidth / density
        val viewHeightDp = viewHeight / density
        // With density 2 the example content is 484 x 334 dp. A 50-character title matches neither
        // the small nor the large case, since 484 is not above 500, so it gets the normal tablet
        // size.
        val titleLength = titleTextView.text.length
        when {
            // The small case is tested first, so a title over 100 characters is always small even
            // in a wide view.
            viewWidthDp < 300 || viewHeightDp < 271 || titleLength > 100 ->
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimensionPixelSize(AppResources.dimen.section_post_title_small_tablet).toFloat())
            viewWidthDp > 500 && viewHeightDp > 271 && titleLength < 60 ->
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimensionPixelSize(AppResources.dimen.section_post_title_large).toFloat())
            else -> titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(AppResources.dimen.section_post_title_normal_tablet).toFloat())
        }

        val availableImage = getItem().availableImage
        // A zero or negative content size, a missing image, or a zero original width or height all
        // lead to NO_IMAGE.
        imageLayout = if (viewWidth > 0 && viewHeight > 0 && availableImage != null &&
                availableImage.original_width > 0 && availableImage.original_height > 0) {
            if (mustFullBleed) {
                if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
            } else {
                // For a 1200 x 800 image in the 968 x 668 content, aspectRatio is 1.5 and
                // viewAspectRatio is about 1.449, giving a quotient of about 0.97, so the image is
                // not panoramic. A 400 x 800 image, with an aspect ratio of 0.5, gives about 2.9,
                // which exceeds 2 and is panoramic.
                val aspectRatio = availableImage.original_width / availableImage.original_height.toFloat()
                val viewAspectRatio = viewWidth / viewHeight.toFloat()
                val isPanoramic = viewAspectRatio / aspectRatio > 2.0f

                // Height left below the image when it is scaled to the full content width
                val imageMaxHeight = viewHeight -
                        availableImage.original_height * viewWidth / availableImage.original_width.toFloat()
                // imageMaxHeightPx is the leftover height divided by density. In the 1200 x 800
                // example the scaled height is about 645.3, the leftover is about 22.7 and the
                // result is about 11.3, far below 240, so that image ends up as IMAGE_RIGHT.
                val imageMaxHeightPx = imageMaxHeight / density
                when {
                    // IMAGE_TOP needs all three conditions: more than 240 left below the
                    // full-width image, a landscape original, and an original width over a third
                    // of the content width. It is tested before isPanoramic, so it wins when both
                    // hold.
                    imageMaxHeightPx > 240 && availableImage.original_width > availableImage.original_height &&
                            availableImage.original_width > viewWidth / 3f ->
                        ImageLayout.IMAGE_TOP
                    isPanoramic ->
                        ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                    else ->
                        ImageLayout.IMAGE_RIGHT
                }
            }
        } else {
            ImageLayout.NO_IMAGE
        }

        // Every margin is reset before each measure because each arrangement sets only some of
        // them. Without the reset, margins from an earlier arrangement would carry over when
        // imageLayout changes.
        titleTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        excerptTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        buttonsContainerView.marginLayoutParams.setMargins(0, 0, 0, 0)

        when (imageLayout) {
            // The buttons are measured first so the title's width can exclude them; the excerpt
            // starts below the taller of title and buttons plus the attribution.
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                flipButton.setInverted(false, false)
                overflowButton.setInverted(false, false)
                titleTextView.setTextColor(primaryTextColor)

                applyMargins(buttonsContainerView.marginLayoutParams, gap, 0, 0, 0)
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(titleTextView, widthMeasureSpec,
                        AdItemViewBase.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)

                measureView(attributionView, widthMeasureSpec, heightMeasureSpec)
                val contentTopOffset = max(AdItemViewBase.getMeasuredHeightWithMargins(buttonsContainerView),
                        AdItemViewBase.getMeasuredHeightWithMargins(titleTextView)) +
                        AdItemViewBase.getMeasuredHeightWithMargins(attributionView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0,
                        heightMeasureSpec, contentTopOffset)
            }

            ImageLayout.FULL_BLEED -> {
                // The darkening foreground goes with the white title and inverted buttons and
                // attribution that onLayout draws over the image.
                imageView.setMediaViewGroupForeground(loadDrawable(context, AppResources.color.image_foreground_darkening))
                attributionView.setInverted(true)
                flipButton.setInverted(true, false)
                overflowButton.setInverted(true, false)
                titleTextView.setTextColor(colorTitleInverted)

                excerptTextView.marginLayoutParams.topMargin = gap
                applyMargins(buttonsContainerView.marginLayoutParams, gap, 0, 0, gap)

                // The image takes the full spec width, padding included, and at most four fifths
                // of the spec height; for example, a 700 spec height caps it at 560.
                AdItemViewBase.measureView(imageView,
                        View.MeasureSpec.makeMeasureSpec(specWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(specHeight * 4 / 5, View.MeasureSpec.AT_MOST))
                measureView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val contentTopOffset = AdItemViewBase.getMeasuredHeightWithMargins(imageView) +
                        AdItemViewBase.getMeasuredHeightWithMargins(imageAttributionTextView)
                val excerptWidthSpec = View.MeasureSpec.makeMeasureSpec(
                        viewWidth, View.MeasureSpec.EXACTLY)
                val excerptHeightSpec = View.MeasureSpec.makeMeasureSpec(
                        specHeight, View.MeasureSpec.AT_MOST)
                // The excerpt gets the exact content width, with the image, the image attribution
                // and the bottom padding counted as height already used.
                AdItemViewBase.measureViewWithMargins(excerptTextView,
                        excerptWidthSpec, 0, excerptHeightSpec,
                        contentTopOffset + paddingBottom)
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution shares its row over the image with the buttons, so it is
                // measured with the buttons' width reserved.
                measureChildWithMargins(attributionView, widthMeasureSpec,
                        AdItemViewBase.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0)
                measureView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }

            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(loadDrawable(context, AppResources.color.image_foreground_darkening))
                // Only the buttons are inverted here; the title and attribution keep normal colors
                // because onLayout puts them below the image, not over it.
                attributionView.setInverted(false)
                flipButton.setInverted(true, false)
                overflowButton.setInverted(true, false)
                titleTextView.setTextColor(primaryTextColor)

                titleTextView.marginLayoutParams.topMargin = gap
                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.bottomMargin = gap

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The text column is half the content width minus the gap; for example, 968 wide
                // with a gap of 8 gives 480.
                val width = (viewWidth - gap) / 2
                val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                AdItemViewBase.measureView(attributionView, widthSpec, heightMeasureSpec)
                var contentTopOffset = AdItemViewBase.getMeasuredHeightWithMargins(attributionView)
                AdItemViewBase.measureViewWithMargins(titleTextView, widthSpec, 0, heightMeasureSpec, contentTopOffset)
                contentTopOffset += AdItemViewBase.getMeasuredHeightWithMargins(titleTextView)
                // The image height is limited by counting the attribution and title heights as
                // already used, which reserves room for that column under the image.
                AdItemViewBase.measureViewWithMargins(imageView,
                        View.MeasureSpec.makeMeasureSpec(specWidth, View.MeasureSpec.EXACTLY),
                        0, heightMeasureSpec, contentTopOffset)
                // Whatever height the image leaves, less the bottom padding, becomes the maximum
                // for both the image attribution and the excerpt, which share that space.
                val imageAttributionHeight = specHeight -
                        AdItemViewBase.getMeasuredHeightWithMargins(imageView) - paddingBottom
                val imageAttributionHeightSpec = View.MeasureSpec.makeMeasureSpec(
                        imageAttributionHeight, View.MeasureSpec.AT_MOST)
                AdItemViewBase.measureView(imageAttributionTextView, widthSpec, imageAttributionHeightSpec)
                AdItemViewBase.measureViewWithMargins(excerptTextView,
                        widthSpec, 0, imageAttributionHeightSpec,
                        AdItemViewBase.getMeasuredHeightWithMargins(imageAttributionTextView))
            }

            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                flipButton.setInverted(false, false)
                overflowButton.setInverted(false, false)
                titleTextView.setTextColor(primaryTextColor)

                titleTextView.marginLayoutParams.topMargin = gap
                applyMargins(buttonsContainerView.marginLayoutParams, gap, gap, 0, 0)

                // The image takes the exact content width and at most three fifths of the content
                // height; for example, 668 gives at most 400.
                AdItemViewBase.measureView(imageView,
                        View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(viewHeight * 3 / 5, View.MeasureSpec.AT_MOST))
                measureView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var contentTopOffset = AdItemViewBase.getMeasuredHeightWithMargins(imageView) +
                        AdItemViewBase.getMeasuredHeightWithMargins(imageAttributionTextView)
                // Each text block is measured with the height of everything above it as used
                // height, and that offset grows after each one, in the same order that onLayout
                // stacks them.
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, contentTopOffset)
                contentTopOffset += AdItemViewBase.getMeasuredHeightWithMargins(attributionView)
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec,
                        AdItemViewBase.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec,
                        contentTopOffset)
                contentTopOffset += max(AdItemViewBase.getMeasuredHeightWithMargins(buttonsContainerView),
                        AdItemViewBase.getMeasuredHeightWithMargins(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec,
                        0, heightMeasureSpec, contentTopOffset)
            }

            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                flipButton.setInverted(false, false)
                overflowButton.setInverted(false, false)
                titleTextView.setTextColor(primaryTextColor)

                applyMargins(buttonsContainerView.marginLayoutParams, gap, 0, 0, 0)

                // Title, buttons and attribution are measured first because their combined height,
                // groupHeight, sets how tall the image column may be.
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureView(attributionView, widthMeasureSpec, heightMeasureSpec)
                val contentTopOffset = AdItemViewBase.getMeasuredHeightWithMargins(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec,
                        AdItemViewBase.getMeasuredWidthWithMargins(buttonsContainerView), heightMeasureSpec,
                        contentTopOffset)
                val groupHeight = contentTopOffset + max(
                        AdItemViewBase.getMeasuredHeightWithMargins(buttonsContainerView),
                        AdItemViewBase.getMeasuredHeightWithMargins(titleTextView))
                // Start with half the content width and all the height below the group, then
                // shrink one side to the image ratio. For example, 480 x 500 gives a heightRatio
                // of 0.96. An imageRatio of 1.5 keeps the width and sets the height to 320, while
                // 0.2 keeps the height and gives a width of 100.
                var imageWidth = (viewWidth - gap) / 2
                var imageHeight = viewHeight - groupHeight
                val heightRatio = imageWidth / imageHeight.toFloat()
                // The non-null assertion relies on IMAGE_RIGHT being chosen only after
                // availableImage was checked non-null in this same call.
                val imageRatio = availableImage!!.aspectRatio()
                if (imageRatio >= heightRatio) {
                    imageHeight = (imageWidth / imageRatio).toInt()
                } else {
                    imageWidth = (imageHeight * imageRatio).toInt()
                    // Below 120 the image and its attribution are set to GONE; in the 0.2 example
                    // above, a width of 100 triggers this.
                    if (imageWidth < 120) {
                        imageView.setVisibility(View.GONE)
                        imageAttributionTextView.setVisibility(View.GONE)
                    }
                }
                AdItemViewBase.measureView(imageView,
                        View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY))
                val width = AdItemViewBase.getMeasuredWidthWithMargins(imageView)
                val imageHeightWithMargins = AdItemViewBase.getMeasuredHeightWithMargins(imageView)
                // The image attribution is measured as if it starts right below the image, which
                // begins groupHeight from the top.
                val imageBottom = groupHeight + imageHeightWithMargins
                val imageAttributionWidthSpec = View.MeasureSpec.makeMeasureSpec(
                        width, View.MeasureSpec.AT_MOST)
                val imageAttributionHeightSpec = View.MeasureSpec.makeMeasureSpec(
                        viewHeight, View.MeasureSpec.AT_MOST)
                AdItemViewBase.measureViewWithMargins(imageAttributionTextView,
                        imageAttributionWidthSpec, 0, imageAttributionHeightSpec, imageBottom)
                val offset = gap + width
                // Excerpt text flows around the image and its attribution in the top right corner
                val excerptCutoutHeight = imageHeightWithMargins +
                        AdItemViewBase.getMeasuredHeightWithMargins(imageAttributionTextView)
                // Tells the excerpt to wrap around a top-right block as tall as the image plus its
                // attribution, using the content width minus the image column and gap.
                excerptTextView.setFloatPosition(
                        FLStaticTextView.FloatPosition.TOP_RIGHT, viewWidth - offset, excerptCutoutHeight)
                // The excerpt starts at groupHeight, the same top as the image, and relies on the
                // float set above to avoid overlapping it.
                measureChildWithMargins(excerptTextView, widthMeasureSpec,
                        0, heightMeasureSpec, groupHeight)
            }

            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(loadDrawable(context, AppResources.color.image_foreground_darkening))
                attributionView.setInverted(false)
                flipButton.setInverted(true, false)
                overflowButton.setInverted(true, false)
                titleTextView.setTextColor(primaryTextColor)

                applyMargins(buttonsContainerView.marginLayoutParams, 0, gap, gap, 0)

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                val imageWidth = (viewWidth - gap) / 2 // Half of the content width, leaving a gap to the text
                val imageWidthSpec = View.MeasureSpec.makeMeasureSpec(
                        imageWidth, View.MeasureSpec.AT_MOST)
                val imageHeightSpec = View.MeasureSpec.makeMeasureSpec(
                        viewHeight, View.MeasureSpec.AT_MOST)
                // The attribution is measured twice. The first pass, at the full half-width, gives
                // the height to reserve under the image. The second, at the image's real width,
                // lets it match a narrower image.
                AdItemViewBase.measureView(imageAttributionTextView, imageWidthSpec, imageHeightSpec)
                AdItemViewBase.measureViewWithMargins(imageView,
                        imageWidthSpec, 0, imageHeightSpec,
                        AdItemViewBase.getMeasuredHeightWithMargins(imageAttributionTextView))
                val textWidth = AdItemViewBase.getMeasuredWidthWithMargins(imageView)
                AdItemViewBase.measureView(imageAttributionTextView,
                        View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST),
                        imageHeightSpec)
                // The image width plus the gap is reserved on the right for the attribution, title
                // and excerpt, so all three stay in the left column.
                val imageTotalWidth = textWidth + gap
                measureChildWithMargins(attributionView, widthMeasureSpec,
                        imageTotalWidth, heightMeasureSpec, 0)
                val contentTopOffset = AdItemViewBase.getMeasuredHeightWithMargins(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec,
                        imageTotalWidth, heightMeasureSpec, contentTopOffset)
                val textTopOffset = contentTopOffset + AdItemViewBase.getMeasuredHeightWithMargins(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec,
                        imageTotalWidth, heightMeasureSpec, textTopOffset)
            }
        }
        // The children's sizes never change the reported size; the view always takes the spec
        // sizes.
        setMeasuredDimension(specWidth, specHeight)
    }

    /**
     * Uses the imageLayout from the last measure. Bounds are computed in this view's own
     * coordinates, so the content box is the padding inset from 0 to the view's own width and
     * height.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = r - l - paddingRight
        val parentBottom = b - t - paddingBottom
        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                var contentPos = parentTop
                // Title and buttons share the top row, so the row is as tall as the taller of the
                // two values returned by layoutFromTop.
                val topSectionHeight = max(
                        AdItemViewBase.layoutFromTop(titleTextView, contentPos,
                                parentLeft, parentRight, Gravity.START),
                        AdItemViewBase.layoutFromTop(buttonsContainerView, contentPos,
                                parentLeft, parentRight, Gravity.END))
                contentPos += topSectionHeight
                // Each returned value is added to contentPos, so the next child starts right below
                // the one just placed.
                contentPos += AdItemViewBase.layoutFromTop(attributionView, contentPos,
                        parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
                AdItemViewBase.layoutFromTop(excerptTextView, contentPos, parentLeft, parentRight,
                        Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.FULL_BLEED -> {
                var contentPos = 0 // Image is drawn from the view top, ignoring padding
                // The image is placed at x = 0 with its measured width, which is the full spec
                // width, so it covers the horizontal padding too.
                imageView.layout(0, contentPos, imageView.getMeasuredWidth(), contentPos + imageView.getMeasuredHeight())
                contentPos += imageView.getMeasuredHeight()
                contentPos += AdItemViewBase.layoutFromTop(imageAttributionTextView, contentPos,
                        parentLeft, parentRight, Gravity.END)
                AdItemViewBase.layoutFromTop(excerptTextView, contentPos, parentLeft, parentRight,
                        Gravity.CENTER_HORIZONTAL)

                contentPos = imageView.getMeasuredHeight() // Position buttons container & title upwards from the image bottom to display over image
                // Working upward from the image bottom, attribution and buttons share the lowest
                // row, and the title sits above the taller of the two; that height is subtracted
                // from contentPos.
                contentPos -= Math.max(
                        AdItemViewBase.layoutFromBottom(attributionView, contentPos,
                                parentLeft, parentRight, Gravity.START),
                        AdItemViewBase.layoutFromBottom(buttonsContainerView, contentPos,
                                parentLeft, parentRight, Gravity.END))
                AdItemViewBase.layoutFromBottom(titleTextView, contentPos, parentLeft, parentRight, Gravity.START)
            }

            ImageLayout.FULL_BLEED_ONE_UP -> {
                var contentPos = 0
                imageView.layout(0, contentPos, imageView.getMeasuredWidth(), contentPos + imageView.getMeasuredHeight())
                contentPos += imageView.getMeasuredHeight()
                contentPos += AdItemViewBase.layoutFromTop(imageAttributionTextView, contentPos,
                        parentLeft, parentRight, Gravity.END)
                // The excerpt goes at END and the title and attribution at START, each at the half
                // width from measuring, giving two columns under the image.
                AdItemViewBase.layoutFromTop(excerptTextView, contentPos, parentLeft, parentRight, Gravity.END)

                contentPos = imageView.getMeasuredHeight() // Position buttons container upwards from the image bottom to display over image
                // The buttons are placed upward from the image bottom, so they sit over the
                // image's lower edge.
                AdItemViewBase.layoutFromBottom(buttonsContainerView, contentPos, parentLeft, parentRight, Gravity.END)

                contentPos = imageView.getMeasuredHeight()
                contentPos += AdItemViewBase.layoutFromTop(titleTextView, contentPos, parentLeft, parentRight,
                        Gravity.START)
                AdItemViewBase.layoutFromTop(attributionView, contentPos, parentLeft, parentRight, Gravity.START)
            }

            ImageLayout.IMAGE_TOP -> {
                var contentPos = parentTop
                contentPos += AdItemViewBase.layoutFromTop(imageView, contentPos,
                        parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
                contentPos += AdItemViewBase.layoutFromTop(imageAttributionTextView, contentPos,
                        parentLeft, parentRight, Gravity.END)
                contentPos += Math.max(
                        AdItemViewBase.layoutFromTop(titleTextView, contentPos,
                                parentLeft, parentRight, Gravity.START),
                        AdItemViewBase.layoutFromTop(buttonsContainerView, contentPos,
                                parentLeft, parentRight, Gravity.END))
                contentPos += AdItemViewBase.layoutFromTop(attributionView, contentPos,
                        parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
                AdItemViewBase.layoutFromTop(excerptTextView, contentPos, parentLeft, parentRight,
                        Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.IMAGE_RIGHT -> {
                var contentPos = parentTop
                val topSectionHeight = max(
                        AdItemViewBase.layoutFromTop(titleTextView, contentPos,
                                parentLeft, parentRight, Gravity.START),
                        AdItemViewBase.layoutFromTop(buttonsContainerView, contentPos,
                                parentLeft, parentRight, Gravity.END))
                contentPos += topSectionHeight
                contentPos += AdItemViewBase.layoutFromTop(attributionView, contentPos,
                        parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
                // contentPos is not advanced after the excerpt, so the image starts at the same
                // top as the excerpt and the excerpt's top-right float keeps the text clear of it.
                AdItemViewBase.layoutFromTop(excerptTextView, contentPos,
                        parentLeft, parentRight, Gravity.CENTER_HORIZONTAL)
                contentPos += AdItemViewBase.layoutFromTop(imageView, contentPos, parentLeft, parentRight, Gravity.END)
                AdItemViewBase.layoutFromTop(imageAttributionTextView, contentPos, parentLeft, parentRight, Gravity.END)
            }

            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                var contentPos = parentTop
                contentPos += AdItemViewBase.layoutFromTop(titleTextView, contentPos,
                        parentLeft, parentRight, Gravity.START)
                contentPos += AdItemViewBase.layoutFromTop(attributionView, contentPos,
                        parentLeft, parentRight, Gravity.START)
                AdItemViewBase.layoutFromTop(excerptTextView, contentPos, parentLeft, parentRight, Gravity.START)
                // The image and the buttons are both placed from the content top at END, so the
                // buttons sit over the image's top corner.
                AdItemViewBase.layoutFromTop(imageView, parentTop, parentLeft, parentRight, Gravity.END)
                // The image attribution is aligned to the content bottom, using the height
                // reserved for it under the image during measuring.
                AdItemViewBase.layoutFromBottom(imageAttributionTextView, parentBottom, parentLeft, parentRight,
                        Gravity.END)
                AdItemViewBase.layoutFromTop(buttonsContainerView, parentTop, parentLeft, parentRight, Gravity.END)
            }
        }
    }

    /**
     * Throws ClassCastException if a child's layout params are not MarginLayoutParams, and all of
     * the margin setup in onMeasure goes through it.
     */
    private val View.marginLayoutParams: ViewGroup.MarginLayoutParams
        get() = this.layoutParams as ViewGroup.MarginLayoutParams

    companion object {
        /**
         * GONE rather than INVISIBLE, so a hidden flip button takes no space in the buttons
         * container.
         */
        const val HIDDEN_VISIBILITY = View.GONE

        private fun dispatchClick(itemView: PostTabletItemView, view: View) {
            // Routes an image tap into the card's own click handling, so the card's click listener
            // runs.
            itemView.performClick()
        }

        private fun dispatchLongClick(itemView: PostTabletItemView, view: View) =
                itemView.performLongClick()

        /**
         * Opens the flip flow with nav params built from the host activity, the section and
         * "layout", and with the item plus its topic name.
         */
        private fun onFlipButtonClick(itemView: PostTabletItemView, section: Section, item: FeedItem, view: View) =
                openFlip(
                        SectionNavParams(itemView.getActivity(),
                                section, "layout"),
                        FlipInfo.ItemInfo(item, topicName = item.topicName))

        /**
         * Runs the overflow action for the item with the overflow button passed along and
         * fromLayout set to true.
         */
        private fun onOverflowButtonClick(itemView: PostTabletItemView, section: Section, item: FeedItem, view: View) =
                performSectionAction(
                        SectionNavParams(itemView.getActivity(),
                                section, "layout"),
                        ItemActions.OverflowArgs(item, itemView.overflowButton, fromLayout = true))
    }

}
