package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A post in a numbered section (R.layout.item_post_enumerated): its place in the section as a
 * large number, then its title, excerpt, publisher and picture.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs) {
    private val numberView: TextView by lazy { findViewById(R.id.item_post_number) }
    private val title: TextView by lazy { findViewById(R.id.item_post_title) }
    private val excerpt: TextView by lazy { findViewById(R.id.item_post_excerpt) }
    private val attribution: TextView by lazy { findViewById(R.id.attribution) }
    private val image: FLMediaView by lazy { findViewById(R.id.item_post_image) }

    /** The item's number in the section, counted from 1. */
    var number: Int = 0
        set(value) {
            field = value
            numberView.text = value.toString()
        }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title)
        showText(excerpt, item.strippedExcerptText)
        showText(attribution, attributionOf(item))
        showImage(image, item.availableImage)
    }
}
