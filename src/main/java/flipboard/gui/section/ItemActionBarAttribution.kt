package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils.getColorCompat
import ui.ViewUtils.getThemeColor

/**
 * The row of an item's action bar that tells who brought the item: the avatar and name of the
 * person who shared or flipped it (or of a status's author) and where from.
 */
open class ItemActionBarAttribution @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val avatarView: ImageView
    private val nameView: TextView
    private val sourceView: TextView

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.item_action_bar_attribution, this)
        avatarView = findViewById(R.id.item_action_bar_attribution_avatar)
        nameView = findViewById(R.id.item_action_bar_attribution_name)
        sourceView = findViewById(R.id.item_action_bar_attribution_source)
    }

    fun setInverted(inverted: Boolean) {
        val color = if (inverted) context.getColorCompat(R.color.white) else context.getThemeColor(R.attr.textPrimary)
        nameView.setTextColor(color)
        sourceView.setTextColor(color)
    }

    /**
     * Shows the first item that refers to [item] with an author (who shared it) and returns that
     * item, whose text is the caption; null when none has an author.
     */
    fun bindAttribution(section: Section, item: FeedItem): FeedItem? {
        val attributionItem = item.referredByItems?.firstOrNull { it.authorDisplayName != null } ?: return null
        show(attributionItem, section)
        return attributionItem
    }

    /**
     * Shows the author of the status [item] and returns the item whose text is the caption: the
     * item the status is about, or the status itself (then it has no caption of its own).
     */
    fun bindStatus(section: Section, item: FeedItem): FeedItem? {
        show(item, section)
        return item.primaryItem
    }

    private fun show(authorItem: FeedItem, section: Section) {
        nameView.text = authorItem.authorDisplayName
        val source = authorItem.sourceDomain ?: section.title
        sourceView.text = source
        sourceView.visibility = if (source.isNullOrEmpty()) View.GONE else View.VISIBLE
        val avatar = authorItem.authorImage
        if (avatar != null) {
            avatarView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context).withImage(avatar).intoImageView(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }
    }
}
