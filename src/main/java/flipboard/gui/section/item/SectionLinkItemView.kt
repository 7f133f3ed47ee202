/*
 * Shows a feed item that links to another section: its tile image, title, optional byline and
 * description, a follow button for the linked section, an action bar and a pinned tag. bind stores
 * the section and item and fills every view. onAttachedToWindow reads both lateinit fields, so
 * bind must run before the view is attached, or the read throws. onFinishInflate sets up the
 * follow button once after inflation. setTopOffset and setIsFullBleed both set the content
 * container's top padding, so the later call decides it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.flipboard.ui.core.tag.PinnedItemTag

import utils.StringFormat

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SectionItemView {

    private val image by bindView<FLMediaView>(R.id.section_link_image)
    private val name by bindView<FLTextView>(R.id.section_link_name)
    private val author by bindView<FLTextView>(R.id.section_link_author)
    private val description by bindView<FLTextView>(R.id.section_link_description)
    private val followButton by bindView<FollowButton>(R.id.follow_button)
    private val itemActionBar by bindView<ItemActionBar>(R.id.item_action_bar)
    private val contentContainer by bindView<ViewGroup>(R.id.section_link_content)
    private val pinnedTagView: PinnedItemTag by bindView(R.id.section_link_pinned_tag)

    private lateinit var section: Section
    private lateinit var item: FeedItem

    /**
     * Puts the offset into the content container's top padding and always returns true.
     */
    override fun setTopOffset(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun getItem(): FeedItem? {
        return item
    }

    override fun getView(): View {
        return this
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        val context = context
        ImageManager.newRequestBuilder(context)
                .withImage(item.section?.tileImage)
                .intoMediaView(image)
        name.text = item.title
        if (item.authorDisplayName != null) {
            // The byline resource is a format template filled with the author's display name. With
            // no name, the author line is set to GONE and takes no space.
            author.text = StringFormat.format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val sectionLink = item.detailSectionLink
        // The description comes only from the item's section. A null section or a null description
        // hides the view.
        val description = if (item.section != null) item.section?.description else null
        if (description != null) {
            this.description.text = description
            this.description.visibility = View.VISIBLE
        } else {
            this.description.visibility = View.GONE
        }
        followButton.setCentered(true)
        followButton.setInverted(true)
        // Looks up the current user's section for the item's link. When the item carries a flint
        // ad, that ad's metric values are assigned to the linked section before the follow button
        // receives it.
        val linkedSection = FlipboardManager.instance.currentUser.getSectionForLink(sectionLink)
        item.flintAd?.let {
            linkedSection.adMetricValues = it.metric_values
        }
        followButton.setSection(linkedSection)
        followButton.ad = item.flintAd
        // The feed id is the bound section's remote id, not the id of the linked section the
        // button follows.
        followButton.setFeedId(section.remoteId)
        itemActionBar.bind(section, item, this)
        itemActionBar.inverted = true
        // Sets the initial pinned state from the item; the subscription in onAttachedToWindow then
        // updates it.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tracks pin changes for this item on the bound section, so the tag keeps following the
        // pinned state after bind.
        section.observePinnedItem(this, item.id).subscribe { isPinned: Boolean -> pinnedTagView.visibility = if (isPinned) View.VISIBLE else View.GONE }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // The follow button is shown only when the user is not logged in. This is decided once, at
        // inflation.
        followButton.visibility = if (!FlipboardManager.instance.currentUser.isLoggedIn) View.VISIBLE else View.GONE
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        // Example: full bleed on a phone pads the top by the action bar height. On a non-phone, or
        // when not full bleed, the padding is 0.
        val topPadding: Int = if (fullBleed && FlipboardManager.instance.isPhone) {
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        } else {
            0
        }
        contentContainer.setPadding(0, topPadding, 0, 0)
    }
}
