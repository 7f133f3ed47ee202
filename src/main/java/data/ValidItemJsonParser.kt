package data

import androidx.room.TypeConverter
import com.flipboard.data.models.ValidItem
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * Stores a view history entry's item as the JSON of the item the server sent (its legacy item),
 * and reads it back typed again. It is the history database's converter for the valid_item column.
 */
class ValidItemJsonParser {

    /** The typed item of [json]; throws when the text is not an item the app can show. */
    @TypeConverter
    fun parse(json: String): ValidItem<FeedItem> {
        val feedItem = JsonParser.fromJson(json, FeedItem::class.java)
            ?: throw IllegalArgumentException("No item in the stored JSON")
        return feedItem.toValidItem(false)
            ?: throw IllegalArgumentException("The stored item ${feedItem.id} is not a valid item")
    }

    @TypeConverter
    fun toJson(item: ValidItem<FeedItem>): String = JsonParser.toJson(item.legacyItem)
}
