/*
 * Shows the titles of the given magazines on one line, joined with the app's tag separator;
 * magazines with no title are left out.
 */
package viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/** The magazines the item was flipped into, listed by title. */
class RelatedMagazinesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titles: TextView by bindView(R.id.commentary_related_magazines_titles)

    fun bind(magazines: List<Magazine>, section: Section, feedItem: FeedItem) {
        // Titles A and B give A, the separator, then B; an empty list gives empty text.
        titles.text = magazines.mapNotNull { it.title }.joinToString(itemView.resources.getString(R.string.list_tags_separator))
    }
}
