package viewhistory

import ads.SectionActionHandler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.history.ViewHistoryEntity
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * One row of the view history: the item's picture, its title and its publisher (else its
 * domain). A tap opens the item again through the screen's [actionHandler], in the history's
 * [section].
 */
class ViewHistoryHolder(
    itemView: View,
    private val actionHandler: SectionActionHandler,
    private val section: Section,
) : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView = itemView.findViewById(R.id.generic_item_tiny_image)
    private val titleView: TextView = itemView.findViewById(R.id.generic_item_tiny_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.generic_item_tiny_subtitle)

    fun bind(entity: ViewHistoryEntity) {
        val item = entity.validItem.legacyItem
        titleView.text = item.strippedTitle ?: entity.title
        val source = entity.publisherName ?: entity.domainName
        subtitleView.text = source
        subtitleView.visibility = if (source.isNullOrBlank()) View.GONE else View.VISIBLE
        val imageUrl = item.getImageUrl()
        if (imageUrl.isNullOrBlank()) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(itemView.context)
                .withImageUrl(imageUrl)
                .centerCrop()
                .intoImageView(imageView)
        }
        itemView.setOnClickListener {
            // The history's own section holds the item, so the item screen finds it there.
            section.addSeenItems(listOf(item))
            actionHandler.openItem(item)
        }
    }
}
