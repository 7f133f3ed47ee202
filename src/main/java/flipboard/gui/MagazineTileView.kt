/*
 * Shows a tile for a magazine, a table-of-contents section, or a grid item that wraps either,
 * using AdItemViewBase's measuring and layout helpers. onMeasure builds exact specs from the
 * incoming width alone and hands a width-by-width spec to the superclass. The options icon is
 * measured before the title so its width counts as already used, and the bottom icons are measured
 * before the subtitle so their height is reserved. onLayout stretches the background over the
 * padded area, puts the options icon at the top right, stacks the title and subtitle from the top,
 * and lines up the spacer, type icon and private icon right to left along the bottom. Each bind
 * method clears the background and resets text and icons before filling them.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import flipboard.core.R
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import grid.MagazineGridItem
import utils.StringFormat
import kotlin.math.max

class MagazineTileView(context: Context) : AdItemViewBase(context) {

    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
    /**
     * The only child view exposed outside the class.
     */
    val titleTextView: TextView by bindView(R.id.magazine_tile_title)
    private val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)
    private val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
    private val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
    private val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
    private val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    init {
        // Inflates the tile layout directly into this view, so the child properties, which are
        // bound by view id, only resolve once this has run.
        LayoutInflater.from(getContext()).inflate(R.layout.magazine_tile, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Coordinates are relative to this view: right - left is the width. With left 100, right
        // 400 and padding 10, currentLeft is 10 and currentRight is 290.
        val currentLeft = paddingLeft
        val currentTop = paddingTop
        var currentRight = right - left - paddingRight
        val currentBottom = bottom - top - paddingBottom

        with(AdItemViewBase) {

            layoutFill(backgroundImageView, currentLeft, currentTop, currentRight, currentBottom)

            // The title's right edge is pulled in by the value returned for the options icon, so
            // the title stops short of the icon.
            val titleRight = currentRight - layoutFromRight(optionsIconView, currentRight, currentTop, currentBottom, Gravity.TOP)

            // The subtitle starts at the title's top plus the value returned by laying out the
            // title, so it sits directly below the title.
            val subtitleTop = currentTop + layoutFromTop(titleTextView, currentTop, currentLeft, titleRight, Gravity.START)

            // The subtitle uses currentRight rather than titleRight, so it may extend into the
            // column the options icon occupies.
            layoutFromTop(subtitleTextView, subtitleTop, currentLeft, currentRight, Gravity.START)

            // currentRight shrinks after each bottom icon, placing the spacer, type icon and
            // private icon right to left without overlap; the private icon's return value is not
            // needed because nothing is placed after it.
            currentRight -= layoutFromRight(iconsSpacerView, currentRight, currentTop, currentBottom, Gravity.BOTTOM)
            currentRight -= layoutFromRight(typeIconView, currentRight, currentTop, currentBottom, Gravity.BOTTOM)
            layoutFromRight(privateIconView, currentRight, currentTop, currentBottom, Gravity.BOTTOM)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is read, and the incoming height spec is ignored, so a width of 300 px
        // gives exact 300 by 300 specs.
        val size = MeasureSpec.getSize(widthMeasureSpec)
        val widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

        with(AdItemViewBase) {
            measureView(backgroundImageView, widthSpec, heightSpec)
            measureView(optionsIconView, widthSpec, heightSpec)
            // Measured after the options icon, with getMeasuredWidthWithMargins(optionsIconView) passed as width
            // already used.
            measureChildWithMargins(titleTextView, widthSpec, getMeasuredWidthWithMargins(optionsIconView), heightSpec, 0)
            measureView(iconsSpacerView, widthSpec, heightSpec)
            measureView(typeIconView, widthSpec, heightSpec)
            measureView(privateIconView, widthSpec, heightSpec)
            // The subtitle's used height is the title height plus the taller bottom icon. For
            // example, a title of 40, a type icon of 24 and a private icon of 20 give 64.
            val titleHeight = getMeasuredHeightWithMargins(titleTextView)
            val iconHeight = max(getMeasuredHeightWithMargins(typeIconView), getMeasuredHeightWithMargins(privateIconView))
            measureChildWithMargins(subtitleTextView, widthSpec, 0, heightSpec, titleHeight + iconHeight)
        }

        // Called last with exact specs, after every child has been measured.
        super.onMeasure(widthSpec, heightSpec)
    }

    fun bindGridItem(magazineGridItem: MagazineGridItem, isUserMagazineList: Boolean, hasActionMenu: Boolean, @DrawableRes gradientId: Int) {
        when (magazineGridItem) {
            is MagazineGridItem.Magazine -> bindMagazine(magazineGridItem.magazine, isUserMagazineList, hasActionMenu, gradientId)
            is MagazineGridItem.Section -> bindSection(magazineGridItem.section, hasActionMenu, gradientId)
            is MagazineGridItem.Empty, is MagazineGridItem.Create -> {}
        }
    }

    private fun bindMagazine(magazine: Magazine, isUserMagazineList: Boolean, hasActionMenu: Boolean, @DrawableRes placeholder: Int) {
        with(backgroundImageView) {
            // Clears the old image before starting a new request, so a reused tile does not
            // briefly show the previous picture.
            clear()

            // The tile's context is named explicitly because inside with, this refers to the media
            // view.
            ImageManager.newRequestBuilder(this@MagazineTileView.context)
                    .placeholderRes(placeholder)
                    .withImage(magazine.image)
                    .intoMediaView(this)
        }
        // Both icons and the subtitle are reset first, and only the user-magazine-list branch
        // turns them back on.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title
        if (isUserMagazineList) {
            // The private icon is shown exactly when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            // If author is null, the left side is null and is compared with the current uid as it
            // stands.
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.uid) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                if (magazine.author?.authorDisplayName != null) {
                    subtitleTextView.text = StringFormat.format(resources.getString(R.string.toc_magazine_byline), magazine.author?.authorDisplayName)
                } else {
                    subtitleTextView.text = null
                }
            }
        }
        optionsIconView.visibility = if (hasActionMenu) View.VISIBLE else View.GONE
    }

    private fun bindSection(boardInfo: TocSection, hasActionMenu: Boolean, @DrawableRes gradientId: Int) {
        with(backgroundImageView) {
            clear()

            val sectionId = boardInfo.remoteid
            // Looks up the section by remoteid among the current user's sections; if nothing is
            // found, image is null and the gradient placeholder is the only fallback given.
            val section = FlipboardManager.instance.currentUser.findSection(sectionId)
            val image: Image? = section?.getGraphFeedInfo()?.availableImage
            ImageManager.newRequestBuilder(this@MagazineTileView.context)
                    .placeholderRes(gradientId)
                    .withImage(image)
                    .intoMediaView(this)

        }
        subtitleTextView.text = ""
        titleTextView.text = boardInfo.title
        // For sections the private icon is always visible, regardless of the section's state.
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (boardInfo.rootTopic != null) View.VISIBLE else View.GONE
        // The personalize drawable is set even when the icon stays hidden.
        typeIconView.setImageResource(R.drawable.ic_personalize)
        optionsIconView.visibility = if (hasActionMenu) View.VISIBLE else View.GONE
    }

    /**
     * Binds a plain table-of-contents section without going through a grid item, using its own
     * tileImage and hiding the private, type and options icons.
     */
    fun bindTocSection(tocSection: TocSection, @DrawableRes gradientId: Int) {
        with(backgroundImageView) {
            clear()
            ImageManager.newRequestBuilder(this@MagazineTileView.context)
                    .placeholderRes(gradientId)
                    .withImage(tocSection.tileImage)
                    .intoMediaView(this)
        }

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
