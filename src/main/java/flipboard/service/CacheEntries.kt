package flipboard.service

import flipboard.json.JsonParser
import flipboard.model.FeedItem

/**
 * The entries a feed writes to the device's [PersistentCache] for the items the reader comes to
 * next: each item, as JSON, under its id, so it opens without the network.
 */
object CacheEntries {

    /**
     * The entries of [items] (none when the section is not [cacheable]). With [includeReferred],
     * the item an item refers to (a flip's original) gets an entry of its own too.
     */
    @JvmStatic
    fun toCacheMap(items: List<FeedItem>, includeReferred: Boolean, cacheable: Boolean): Map<String, String> {
        if (!cacheable) return emptyMap()
        val entries = LinkedHashMap<String, String>()
        items.forEach { item ->
            item.idString?.let { entries[it] = JsonParser.toJson(item) }
            if (includeReferred) {
                item.refersTo?.let { referred -> referred.idString?.let { entries[it] = JsonParser.toJson(referred) } }
            }
        }
        return entries
    }
}
