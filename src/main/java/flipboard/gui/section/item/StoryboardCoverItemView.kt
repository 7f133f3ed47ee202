/*
 * Shows one feed item as a carousel cover card. The layout is inflated once. Each bind fills in
 * the section tile image, the title, the author name with an optional verified check mark, and a
 * fixed package label. Bind also stores the item for getItem and sets the click listeners. The
 * publisher and curated-by texts open the author's section link when the item maps to one, and the
 * overflow button opens section actions for the bound section and item.
 */
package flipboard.gui.section.item

import ads.AuthorLinkMapper
import ads.getActivity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import ui.ViewUtils.setTextOrGone as setOptionalText
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActions
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

internal class StoryboardCoverItemView(context: Context) : ConstraintLayout(context), StatusItemViewContract {

    /**
     * This block runs before the view fields below, because Kotlin runs initializers in
     * declaration order. If it moved after them, each findViewById would run on an empty layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_gateway_home_carousel_cover_item_view, this)
    }

    /**
     * getItem throws until a bind call has received both a non-null section and a non-null item.
     */
    private lateinit var feedItem: FeedItem
    override fun getItem() = feedItem

    private val imageView = findViewById<FLMediaView>(R.id.storyboard_gateway_home_cover_item_image)
    private val titleView = findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_item_title)
    private val curatedByView = findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_curated_by_text)
    private val publisherView = findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_publisher_name)
    private val overflowView = findViewById<View>(R.id.storyboard_gateway_home_carousel_cover_item_action_bar_overflow)
    private val headerDetailContainer = findViewById<View>(R.id.storyboard_gateway_home_carousel_cover_item_header_detail_container)
    /**
     * Looked up inside the header container rather than the whole card.
     */
    private val packageTypeView = headerDetailContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null section or item returns early and leaves the card unchanged, including the item
        // and listeners from any earlier bind.
        if (section == null) {
            return
        }
        if (item == null) {
            return
        }

        feedItem = item

        val sectionImage = item.section?.tileImage
        if (sectionImage != null) {
            imageView.setVisibility(VISIBLE)
            ImageManager.newRequestBuilder(context).withImage(sectionImage).intoMediaView(imageView)
        } else {
            imageView.setVisibility(GONE)
        }

        titleView.text = item.title

        val sectionLink = AuthorLinkMapper.toAuthorSectionLink(item)
        // An id of 0 sets no end drawable, so a reused card bound to an unverified item loses the
        // check mark from a previous verified one.
        val resId = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0)
        publisherView.setOptionalText(item.authorDisplayName)
        packageTypeView.setOptionalText(context.getText(R.string.profile_metric_packages_singular))

        // The listeners capture this bind's section link. When the item maps to no link, both text
        // clicks do nothing.
        publisherView.setOnClickListener { onPublisherClick(sectionLink, this, it) }
        curatedByView.setOnClickListener { onCuratedByClick(sectionLink, this, it) }

        overflowView.setOnClickListener { onOverflowClick(this, section, item, it) }
    }

    override fun getView() = this

    override fun setTopOffset(topOffset: Int) = false
    override fun isSelectable() = false

    companion object {
        private fun onPublisherClick(sectionLink: ValidSectionLink?, coverItemView: StoryboardCoverItemView, view: View) {
            if (sectionLink != null) {
                SectionLinkNavigator.create(sectionLink).open(coverItemView.context, "sectionLink")
            }
        }

        private fun onCuratedByClick(sectionLink: ValidSectionLink?, coverItemView: StoryboardCoverItemView, view: View) {
            if (sectionLink != null) {
                SectionLinkNavigator.create(sectionLink).open(coverItemView.context, "sectionLink")
            }
        }

        /**
         * The anchor view passed to the overflow arguments is the card itself, since getView
         * returns this.
         */
        private fun onOverflowClick(coverItemView: StoryboardCoverItemView, section: Section, item: FeedItem, view: View) {
            SectionActions.performSectionAction(
                    SectionNavParams(coverItemView.getActivity(), section, "layout"),
                    ItemActions.OverflowArgs(item, coverItemView.view, true, true, true))
        }
    }
}
