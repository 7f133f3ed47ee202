package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An album (R.layout.item_album): its title and attribution over the pictures of its first items,
 * the first one large and up to three more in a row below it.
 */
class AlbumItemView(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs) {
    private val title: TextView by lazy { findViewById(R.id.item_album_title) }
    private val attribution: TextView by lazy { findViewById(R.id.attribution) }
    private val images: List<FLMediaView> by lazy {
        listOf(R.id.item_album_image_0, R.id.item_album_image_1, R.id.item_album_image_2, R.id.item_album_image_3)
            .map { findViewById<FLMediaView>(it) }
    }
    private val thumbnails: View by lazy { findViewById(R.id.item_album_thumbnails) }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title)
        showText(attribution, attributionOf(item))
        val pictures = item.items.orEmpty().mapNotNull { it.availableImage }.filter { it.isValid() }
        images.forEachIndexed { index, view -> showImage(view, pictures.getOrNull(index)) }
        thumbnails.visibility = if (pictures.size > 1) View.VISIBLE else View.GONE
    }
}
