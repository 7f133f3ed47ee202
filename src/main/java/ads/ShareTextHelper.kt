package ads

import flipboard.model.FeedItem

/** The text a post about an item starts with, on services that prefill it. */
object ShareTextHelper {

    /**
     * The item's title and the link to it, separated and followed by a space so the user's own
     * words can follow; only what the item has (empty when it has neither).
     */
    @JvmStatic
    fun getDefaultText(item: FeedItem): String {
        val parts = listOfNotNull(item.strippedTitle?.takeIf { it.isNotBlank() }, item.webUrl?.takeIf { it.isNotBlank() })
        return if (parts.isEmpty()) "" else parts.joinToString(" ") + " "
    }
}
