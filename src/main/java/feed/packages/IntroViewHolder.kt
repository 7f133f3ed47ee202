/*
 * Inflates the intro layout and fills it from an intro package item. The author-name click
 * listener is registered once in init and reads whichever item bind stored last, so each rebind
 * changes where a tap leads without adding listeners.
 */
package feed.packages

import ui.ViewUtils
import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.service.Section

/**
 * View holder for a package intro item with its text, author name and author description.
 */
internal class IntroViewHolder(
    parent: ViewGroup,
    actionHandler: SectionActionHandler
) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(R.id.package_item_intro_text)
    private val authorNameView = itemView.findViewById<TextView>(R.id.package_item_intro_author_name)
    private val authorDescriptionView = itemView.findViewById<TextView>(R.id.package_item_intro_author_description)
    /**
     * Set only by bind; a tap on the author name before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var introItem: ItemIntroItem

    init {
        authorNameView.setOnClickListener {
            // An item without a section link makes the tap do nothing.
            introItem.sectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any other PackageItem type fails this cast with ClassCastException.
        this.introItem = packageItem as ItemIntroItem

        titleView.text = introItem.title
        ViewUtils.setTextOrGone(authorNameView, introItem.sectionTitle)
        ViewUtils.setTextOrGone(authorDescriptionView, introItem.sectionSubtitle)
    }
}
