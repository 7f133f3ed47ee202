/*
 * Binds the current-video row of the TV player list: the title, a linkified description that can
 * be expanded, and the publisher's avatar, byline and priority bolt. Each bind resets the row to
 * collapsed. After layout, the expand toggle appears only if the collapsed description is cut off.
 * Tapping the toggle switches between the collapsed line limits and unlimited lines. Byline link
 * taps go to the section action handler.
 */
package flipboard.activities

import ads.BylineFormatter
import ads.SectionActionHandler
import ads.linkifyText
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import util.toDisplayText
import feed.packages.PackageActionBar
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import com.flipboard.data.models.ItemWithFlag
import ui.ViewUtils

class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_current_video_info, parent, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.tv_video_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.tv_video_description)
    private val expandCollapseContainer: View = itemView.findViewById(R.id.tv_video_description_expand_collapse_container)
    private val expandCollapseIcon: View = itemView.findViewById(R.id.tv_video_description_expand_collapse_icon)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.tv_video_publisher_avatar)
    private val publisherNameView: TextView = itemView.findViewById(R.id.tv_video_publisher_name)
    /**
     * onExpandClick flips this flag, and setExpanded keeps the line limits and icon rotation in
     * step with it.
     */
    private var expanded = false

    private val publisherBinder = PackageActionBar(itemView, actionHandler, true, false)

    init {
        expandCollapseContainer.setOnClickListener { onExpandClick() }
    }

    private fun onExpandClick() {
        setExpanded(!expanded)
    }

    // Shows the expand toggle only when the description's last line is ellipsized
    private fun updateExpandVisibility() {
        // Before the first layout there is no Layout object, so nothing changes and the toggle
        // stays hidden, as bind left it.
        val layout = descriptionView.layout ?: return
        val lines = layout.lineCount
        val isEllipsized = (lines > 0) && (layout.getEllipsisCount(lines - 1) > 0)
        expandCollapseContainer.visibility = if (isEllipsized) View.VISIBLE else View.GONE
    }

    private fun onLinkClick(link: ValidSectionLink) {
        actionHandler.openSectionLink(link)
    }

    private fun setExpanded(isExpanded: Boolean) {
        expanded = isExpanded
        if (isExpanded) {
            titleView.maxLines = Integer.MAX_VALUE
            descriptionView.maxLines = Integer.MAX_VALUE
            expandCollapseIcon.rotation = 180f
        } else {
            // Collapsed limits: the title shows up to 4 lines and the description up to 2.
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandCollapseIcon.rotation = 0f
        }
    }

    override fun bind(item: ListItem) {
        // A row that is not a CurrentVideoItem, or one with no video, leaves the views unchanged.
        if (item !is CurrentVideoItem) return
        val videoItem = item.videoItem ?: return
        publisherBinder.bind(videoItem)
        val context = itemView.context
        titleView.text = videoItem.title
        // Stays hidden until the posted check below decides whether the new description overflows.
        expandCollapseContainer.visibility = View.GONE
        val subtitle = videoItem.description
        // A description identical to the title is dropped so the same text does not appear twice.
        val descText = if (subtitle == videoItem.title) null else subtitle
        if (descText != null) {
            val rx = FlipboardManager.instance.mediumTypeface
            val descriptionColor = ViewUtils.getThemeColor(context, R.attr.textSecondary)
            ViewUtils.setTextOrGone(descriptionView, descText.linkifyText(null, descriptionColor, rx))
        } else {
            ViewUtils.setTextOrGone(descriptionView, null)
        }
        // Clears any expansion left from an earlier bind, because the overflow check has to
        // measure the collapsed layout.
        setExpanded(false)
        // Posted so the check runs after the new text and line limits have been laid out.
        descriptionView.post { updateExpandVisibility() }
        // Without a section link, the avatar, byline and bolt are cleared.
        val link = videoItem.sectionLink ?: run {
            publisherAvatar.visibility = View.GONE
            publisherNameView.text = null
            publisherNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            return
        }
        val icon = link.image
        if (icon != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .withValidImage(icon)
                .placeholderRes(R.drawable.avatar_default)
                .centerCrop()
                .intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        // The byline name prefers the section link title, then the author name; both may be null.
        val name = link.title?.toDisplayText()
            ?: videoItem.authorName?.toDisplayText()
        val itemPrice = (videoItem.legacyItem as FeedItem).itemPrice
        publisherNameView.text = BylineFormatter.buildAttribution(context, link, name, itemPrice, ViewUtils.getThemeColor(context, R.attr.textTertiary),
            FlipboardManager.instance.normalTypeface, (videoItem is ItemWithFlag<*>), videoItem.authorName,
            { onLinkClick(it) })
        // A red bolt leads the byline only when priority is exactly "high"; 0 removes any drawable
        // left from an earlier bind.
        publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
            if (videoItem.priority == "high") R.drawable.ic_redbolt else 0, 0, 0, 0
        )
    }
}
