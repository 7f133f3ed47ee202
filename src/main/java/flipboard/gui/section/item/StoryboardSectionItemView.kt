package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A link to a storyboard (a section of feed type "bundle"), or a promoted item that refers to
 * one: the storyboard's tile picture, a "Storyboard" label, its title and description. A tap
 * opens it (the page's click listener, with the storyboard's item as the tag).
 */
class StoryboardSectionItemView(context: Context) : PageItemView(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_section, this, true)
    }

    private val image: FLMediaView = findViewById(R.id.item_storyboard_section_image)
    private val title: TextView = findViewById(R.id.item_storyboard_section_title)
    private val description: TextView = findViewById(R.id.item_storyboard_section_description)

    override fun onBind(section: Section, item: FeedItem) {
        // A promoted item shows the storyboard it refers to.
        val storyboard = if (item.isStoryboardSection) item else item.refersTo ?: item
        showImage(image, storyboard.section?.tileImage ?: storyboard.availableImage)
        showText(title, storyboard.section?.title ?: storyboard.title)
        showText(description, storyboard.section?.description ?: storyboard.strippedExcerptText)
    }
}
