/*
 * Shows one section as a row with an optional avatar, its title and a follow button. Tapping the
 * row sends the bound section link to the event listener.
 */
package app.tvhome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tvhome.HomeView.HomeEventListener
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

class SectionRowViewHolder(parent: ViewGroup, eventHandler: HomeEventListener) :
    HomeViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.flipboard_tv_home_section_row,
            parent,
            false
        )
    ) {

    private val avatarView: FLMediaView =
        itemView.findViewById(R.id.flipboard_tv_home_section_row_avatar)
    private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_section_row_title)
    private val followButton: FollowButton =
        itemView.findViewById<FollowButton>(R.id.flipboard_tv_home_section_row_follow_button).apply {
            setCentered(true)
        }

    init {
        itemView.setOnClickListener { dispatchClick(eventHandler, it) }
    }

    /**
     * Uses the item from the latest bind, so a click before bind would find the field
     * uninitialized.
     */
    private fun dispatchClick(eventHandler: HomeEventListener, view: View?) {
        eventHandler.onSectionClick(sectionRowItem.sectionLink)
    }

    private lateinit var sectionRowItem: SectionRowItem

    override fun bind(item: HomeItem) {
        sectionRowItem = item as SectionRowItem
        val image = sectionRowItem.sectionLink.image
        // Without an image the avatar is hidden, so a recycled holder never shows the previous
        // row's picture.
        if (image != null) {
            avatarView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(itemView.context)
                .withValidImage(image)
                .intoMediaView(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        val title = sectionRowItem.sectionLink.title
        titleView.text = title
        // The section is looked up by the link's remote id and title, and the result is what the
        // follow button acts on.
        val followedSections = FlipboardManager.instance.currentUser.getSectionById(
            sectionRowItem.sectionLink.remoteId, null, title, null, null, false
        )
        // The source tag is set before the section is handed to the button.
        followButton.from = "flipboard_tv_home"
        followButton.setSection(followedSections)
    }

}
