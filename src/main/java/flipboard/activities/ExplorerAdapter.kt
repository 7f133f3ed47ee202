/*
 * Binds the rows of a JSON explorer screen about one section and one item. Each ExplorerRowType
 * value decides which views a row fills. The shared section and item are fixed at construction,
 * and ItemListAdapter supplies recycling and clearing of holders.
 */
package flipboard.activities

import android.content.Context
import time.TimeUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

internal class ExplorerAdapter(
        private val section: Section,
        private val item: FeedItem,
        listItems: List<ExplorerRowType>
) : ItemListAdapter<ExplorerRowType>(listItems) {

    override fun bindView(context: Context, holder: JsonExplorerRowHolder, adapterItem: ExplorerRowType) {
        // Holders are cleared by ItemListAdapter before reuse, so any view a branch does not set
        // stays empty.
        when (adapterItem) {
            // TOP sets nothing, so its row stays blank.
            ExplorerRowType.TOP -> {
            }
            ExplorerRowType.ALL_SECTIONS -> {
                holder.image.setImageResource(R.drawable.ic_logo)
                holder.titleView.setText(R.string.json_explorer_all_sections_title)

                holder.subtitleView.text = context.getString(
                        R.string.json_explorer_all_sections_subtitle,
                        FlipboardManager.instance.sections.size
                )
            }
            ExplorerRowType.SECTION -> {
                // An image from the graph feed info takes priority. Otherwise the section's image
                // URL is loaded, with a gray placeholder either way.
                val image = section.getGraphFeedInfo()?.availableImage
                if (image != null) {
                    ImageManager.newRequestBuilder(context)
                            .placeholderRes(R.drawable.light_gray_box)
                            .withImage(image)
                            .intoMediaView(holder.image)
                } else {
                    ImageManager.newRequestBuilder(context)
                            .placeholderRes(R.drawable.light_gray_box)
                            .withImageUrl(section.imageURL)
                            .intoMediaView(holder.image)
                }

                holder.titleView.text = section.title
                holder.subtitleView.text = context.getString(R.string.json_explorer_section_subtitle,
                        section.remoteId, section.items.size)
            }
            ExplorerRowType.ITEM -> {
                // Without an available image the view is left cleared rather than given a
                // placeholder.
                val image = item.availableImage
                if (image != null) {
                    ImageManager.newRequestBuilder(context)
                            .placeholderRes(R.drawable.light_gray_box)
                            .withImage(image)
                            .intoMediaView(holder.image)
                }

                // When the title is null, the item's text is shown instead.
                holder.titleView.text = item.title ?: item.text
                // A creation time of zero or below counts as unknown and shows as an empty date.
                val dateCreated = item.dateCreated.takeIf { it > 0 }
                val date = if (dateCreated == null) "" else TimeUtils.formatTimestamp(dateCreated, context)
                holder.subtitleView.text = context.getString(
                        R.string.json_explorer_item_subtitle,
                        item.service, item.type, date)
            }
            // Commentary rows show only the item's title or text and a fixed subtitle, with no
            // image.
            ExplorerRowType.ITEM_COMMENTARY -> {
                holder.titleView.text = item.title ?: item.text
                holder.subtitleView.setText(R.string.json_explorer_item_commentary_subtitle)
            }
        }
    }
}
