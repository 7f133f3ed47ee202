/*
 * Binds one list row for a FeedItem: it loads the item's image over a gray placeholder, shows the
 * title or the text when there is no title, and builds a subtitle from service, type and creation
 * date.
 */
package flipboard.activities

import android.content.Context
import time.TimeUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageManager

internal class FeedItemAdapter(listItems: List<FeedItem>) : ItemListAdapter<FeedItem>(listItems) {
    override fun bindView(context: Context, holder: JsonExplorerRowHolder, adapterItem: FeedItem) {
        ImageManager.newRequestBuilder(context)
            .placeholderRes(R.drawable.light_gray_box)
            .withImage(adapterItem.availableImage)
            .intoMediaView(holder.image)
        holder.titleView.setText(adapterItem.title ?: adapterItem.text)
        // A dateCreated of zero or less gives an empty date string, so the subtitle still formats
        // but has no date.
        val dateString = adapterItem.dateCreated
            .run { takeIf { it > 0 } }
            ?.let { TimeUtils.formatTimestamp(it, context) } ?: ""

        holder.subtitleView.setText(
            context.getString(
                R.string.json_explorer_item_subtitle,
                adapterItem.service,
                adapterItem.type,
                dateString
            )
        )
    }
}
