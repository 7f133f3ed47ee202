package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A status written in the app (a note, when notes are enabled): the author's avatar and name over
 * the note's text, and its picture when it has one.
 */
class VenetiaNotesItemView(context: Context) : PageItemView(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_note, this, true)
    }

    private val avatar: FLMediaView = findViewById(R.id.item_note_avatar)
    private val author: TextView = findViewById(R.id.item_note_author)
    private val text: TextView = findViewById(R.id.item_note_text)
    private val image: FLMediaView = findViewById(R.id.item_note_image)

    override fun onBind(section: Section, item: FeedItem) {
        showImage(avatar, item.authorImage)
        showText(author, item.authorDisplayName ?: item.authorUsername)
        showText(text, item.statusText ?: item.plainText ?: item.text)
        showImage(image, item.inlineImage ?: item.image)
    }
}
