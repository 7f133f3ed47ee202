package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Offers one more article like the one the user just read: when the user comes back to the feed
 * ([setActive] true) after opening an item ([onItemClicked]), the first of that item's similar
 * items that the section does not show yet goes to [insertSimilarArticle], which puts it below
 * the rows in view. Each opened item offers at most one.
 */
class SimilarArticleHandler(
    private val section: Section,
    private val insertSimilarArticle: (FeedItem) -> Unit,
) {
    private var lastClickedItem: FeedItem? = null

    fun onItemClicked(item: FeedItem) {
        lastClickedItem = item
    }

    fun setActive(active: Boolean) {
        if (!active) return
        val clicked = lastClickedItem ?: return
        lastClickedItem = null
        clicked.similarItems
            ?.firstOrNull { similar -> section.findItem(similar.id) == null }
            ?.let(insertSimilarArticle)
    }
}
