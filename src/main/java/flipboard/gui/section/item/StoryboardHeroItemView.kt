/*
 * Shows one feed item as a hero tile. bind fills the cover from the item's section tile image,
 * then sets the title, author name, verified mark, avatar and a fixed type label, and wires three
 * click handlers. The section-actions button shows only if isHomeCarouselCover was set before bind
 * and the main section offers actions. Its click goes to showSectionMenu, which picks a magazine
 * editor, board editor, customize screen or hide menu by section kind. The publisher row opens the
 * author's section link and the overflow button opens item actions. feedItem is set only by bind,
 * so calling getItem before a completed bind throws.
 */
package flipboard.gui.section.item

import ads.AuthorLinkMapper
import ads.getActivity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ui.ViewUtils
import ads.reporting.BoardEditor
import ads.reporting.showEditMagazineMenu
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.ItemActions
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.io.FlipNetwork
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import rx.EmptyConsumer

class StoryboardHeroItemView(context: Context) : ConstraintLayout(context), StatusItemViewContract {
    /**
     * Inflating with this as parent attaches the layout and returns this view, so the lookups
     * below search the inflated children.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)
    private val heroImage: FLMediaView = rootView.findViewById(R.id.storyboard_hero_item_image)
    private val sectionActionsButton: ImageView = rootView.findViewById(R.id.storyboard_hero_item_section_actions)
    private val titleView: TextView = rootView.findViewById(R.id.storyboard_hero_item_title)
    private val headerDetailContainer: View = rootView.findViewById(R.id.storyboard_hero_item_header_detail_container)
    private val itemTypeView: TextView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)
    private val publisherDetailContainer: View = rootView.findViewById(R.id.storyboard_hero_item_publisher_detail_container)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)
    private val overflowButton: View = rootView.findViewById(R.id.storyboard_hero_item_action_bar_overflow)
    private lateinit var feedItem: FeedItem
    /**
     * Must be set before bind, which reads it to decide whether the section-actions button
     * appears.
     */
    var isHomeCarouselCover = false

    override fun getItem(): FeedItem = feedItem
    override fun getView(): StoryboardHeroItemView = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // If either argument is null, the view keeps whatever it showed before, including an
        // earlier item.
        if (section == null || item == null) return
        feedItem = item
        // The cover comes from the item's section tile image, not from the item itself; with none,
        // the image view is collapsed with GONE.
        val image = item.section?.tileImage
        if (image != null) {
            heroImage.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context).withImage(image).intoMediaView(heroImage)
        } else {
            heroImage.visibility = View.GONE
        }
        // Menu decisions use the parent section when there is one, otherwise the section passed
        // in.
        val mainSection = parentSection ?: section
        sectionActionsButton.apply {
            // Section actions are only offered on the home carousel cover
            if (isHomeCarouselCover && (mainSection.hasSectionActions() || mainSection.meta.dynamicFeed || mainSection.isPersonalizable())) {
                visibility = View.VISIBLE
                // Example: a regular section gets the caret, and so does an empty local-only
                // board; a personal or synthetic section, or a non-empty local-only one, gets the
                // personalize icon over an overlay background.
                if (!mainSection.isPersonal && !mainSection.isSynthetic && (!mainSection.isLocalOnly || mainSection.isEmptyBoard)) {
                    setImageResource(R.drawable.ic_caret)
                } else {
                    setImageResource(R.drawable.ic_personalize)
                    setBackgroundResource(R.drawable.semi_transparent_square_overlay)
                }
                setOnClickListener { showSectionMenu(mainSection, this, it) }
            } else {
                visibility = View.GONE
            }
        }
        titleView.text = item.title

        val author = AuthorLinkMapper.toAuthorSectionLink(item)
        // 0 means no drawable, so unverified authors get no end icon; the call below also clears
        // the start, top and bottom drawables.
        val authorRightDrawable = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, authorRightDrawable, 0)
        ViewUtils.setText(curatorNameView, item.authorDisplayName)
        val authorImage = item.authorImage
        if (authorImage != null) {
            ImageManager.newRequestBuilder(context)
                    .withImage(authorImage)
                    .intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // The type label is always the packages-singular string, whatever the item.
        ViewUtils.setText(itemTypeView, context.getText(R.string.profile_metric_packages_singular))

        // author can be null, in which case the click does nothing.
        publisherDetailContainer.setOnClickListener { openSectionLink(author, this, it) }
        overflowButton.setOnClickListener { showItemMenu(this, section, item, it) }
    }

    override fun isSelectable() = false

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Opens the link's section with the "sectionLink" origin tag; a null link opens nothing.
     */
    private fun openSectionLink(link: ValidSectionLink?, heroView: StoryboardHeroItemView, view: View) {
        link?.let {
            SectionLinkNavigator.create(link)
                    .open(heroView.context, "sectionLink")
        }
    }

    /**
     * Anchors the overflow arguments on heroView.view and pairs them with the host activity, the
     * section and the "layout" tag before handing both to SectionActions.
     */
    private fun showItemMenu(heroView: StoryboardHeroItemView, section: Section, item: FeedItem, view: View) {
        val options = ItemActions.OverflowArgs(item, heroView.view, true, true, true)
        val navParams = SectionNavParams(
                heroView.getActivity(),
                section,
                "layout")
        SectionActions.performSectionAction(
                navParams,
                options
        )
    }

    companion object {
        /**
         * Branches are tried in order and the first match wins. A magazine opens the edit menu
         * only if the current user has a magazine matching magazineTarget, otherwise nothing
         * happens. So an empty local-only board reaches the board editor, not the customize
         * screen. A section matching no branch does nothing.
         */
        private fun showSectionMenu(section: Section, anchor: ImageView, view: View) {
            when {
                section.isMagazine() -> {
                    val magazine = FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget) ?: return
                    showEditMagazineMenu(anchor.getActivity(), section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                }
                section.isEmptyBoard -> BoardEditor.showSectionActions(anchor.getActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
                section.isPersonal || section.isSynthetic || section.isLocalOnly -> {
                    BoardCustomizePresenter.show(anchor.getActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
                }
                section.meta.dynamicFeed -> {
                    // The popup has a single entry, which hides the section permanently.
                    OverflowMenu(anchor.context, view).apply {
                        addItemWithId(R.string.hide_permanently) { hidePermanently(section) }
                        show()
                    }
                }
            }
        }

        private fun hidePermanently(section: Section) {
            // Subscribing starts the hide request; EmptyConsumer receives its result, and nothing
            // here acts on it.
            FlipNetwork.hideSection(section).subscribe(EmptyConsumer())
        }
    }
}
