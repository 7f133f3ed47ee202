/*
 * Lists sections as explorer rows. Each row shows an image, the section title and either its id
 * and item count or an empty-state subtitle.
 */
package flipboard.activities

import android.content.Context
import flipboard.core.R
import flipboard.service.Section
import flipboard.util.ImageManager

internal class SectionListAdapter(listItems: List<Section>) : ItemListAdapter<Section>(listItems) {

    override fun bindView(context: Context, holder: JsonExplorerRowHolder, adapterItem: Section) {
        // The graph feed image is preferred, with the section's image URL as fallback. Both use a
        // gray placeholder.
        val image = adapterItem.getGraphFeedInfo()?.availableImage
        if (image != null) {
            ImageManager.newRequestBuilder(context)
                    .placeholderRes(R.drawable.light_gray_box)
                    .withImage(image)
                    .intoMediaView(holder.image)
        } else {
            ImageManager.newRequestBuilder(context)
                    .placeholderRes(R.drawable.light_gray_box)
                    .withImageUrl(adapterItem.imageURL)
                    .intoMediaView(holder.image)
        }
        holder.titleView.text = adapterItem.title

        val numItems = adapterItem.items.size
        // A section with zero items gets a dedicated subtitle instead of a count of 0.
        if (numItems == 0) {
            holder.subtitleView.setText(R.string.json_explorer_section_subtitle_empty)
        } else {
            holder.subtitleView.text = context.getString(R.string.json_explorer_section_subtitle, adapterItem.remoteId, numItems)
        }
    }
}
