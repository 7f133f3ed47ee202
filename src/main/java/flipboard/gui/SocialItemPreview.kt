package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem

/** A compact card of the item being commented on (its title and source) above the comments; tapping it opens the item. */
class SocialItemPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val titleView: TextView by bindView(R.id.social_item_preview_title)
    private val sourceView: TextView by bindView(R.id.social_item_preview_source)

    fun bind(item: FeedItem) {
        titleView.text = item.strippedTitle ?: item.plainText
        sourceView.text = item.sourceDomain ?: item.authorDisplayName
    }
}
