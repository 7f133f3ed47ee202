/*
 * Binds a section package row. The item must be a SectionItem, which is stored so that the
 * whole-row click can open it. It goes to the action bar and the section binder before its image,
 * title, avatar and byline are set. The binder and the action bar are built once per holder with
 * the section given at construction, and the section argument of bind is not used here.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils

class SectionViewHolder(section: Section, parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)) {

    /**
     * Set on each bind; a row tap before the first bind throws because this lateinit property is
     * still uninitialized.
     */
    private lateinit var sectionItem: SectionItem
    private val sectionImage = itemView.findViewById<FLMediaView>(R.id.package_item_section_image)
    private val sectionTitle = itemView.findViewById<TextView>(R.id.package_item_section_title)
    private val sectionAvatar  = itemView.findViewById<FLMediaView>(R.id.package_item_section_avatar)
    private val sectionAuthor = itemView.findViewById<TextView>(R.id.package_item_section_author)

    private val sectionCard: SectionItemBinder
    private val sectionSubCard: PackageActionBar

    init {
        sectionCard = SectionItemBinder(section, itemView, actionHandler, false)
        sectionSubCard =  PackageActionBar(itemView, actionHandler, true, false)

        itemView.setOnClickListener { onSectionClicked(actionHandler) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        sectionItem = packageItem as SectionItem

        sectionSubCard.bindPackageItem(sectionItem)

        // Expansion here follows isInGroup through the gateway item's isExpandable.
        sectionCard.bind(sectionItem.item.legacyItem, sectionItem.isExpandable)

        val context = itemView.context
        ImageManager.newRequestBuilder(context)
                .withValidImage(sectionItem.image)
                .intoMediaView(sectionImage)

        sectionTitle.text = sectionItem.title

        val authorImage = sectionItem.avatar
        // Without an avatar the view is hidden; with one it is shown, using the default avatar
        // resource as placeholder.
        if (authorImage == null) {
            sectionAvatar.visibility = View.GONE
        } else {
            sectionAvatar.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                    .withDefaultBorder()
                    .placeholderRes(R.drawable.avatar_default)
                    .withValidImage(authorImage)
                    .intoMediaView(sectionAvatar)
        }

        ViewUtils.setTextOrGone(sectionAuthor, sectionItem.byline)
    }

    private fun onSectionClicked(actionHandler: SectionActionHandler) {
        actionHandler.handleItemClick(sectionItem.item, itemView, "layout")
    }
}
