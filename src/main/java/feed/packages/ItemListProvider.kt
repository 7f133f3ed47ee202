package feed.packages

import com.flipboard.data.models.ValidItem
import flipboard.model.FeedItem

/**
 * Special interface for items that return a list of items
 */
interface ItemListProvider {
    /**
     * The items a package renders when it holds more than one.
     */
    fun getItems(): List<ValidItem<FeedItem>>
}
