package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An image item on a tablet page (R.layout.item_image_tablet): the picture fitted in its area,
 * with its title, caption and attribution beside it.
 */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs) {
    private val image: FLMediaView by lazy { findViewById(R.id.item_image) }
    private val title: TextView by lazy { findViewById(R.id.item_image_title) }
    private val caption: TextView by lazy { findViewById(R.id.item_image_caption) }
    private val attribution: TextView by lazy { findViewById(R.id.attribution) }

    override fun onBind(section: Section, item: FeedItem) {
        showImage(image, item.availableImage)
        showText(title, item.title)
        showText(caption, item.strippedExcerptText)
        showText(attribution, attributionOf(item))
    }
}
