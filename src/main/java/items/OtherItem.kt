package items

import com.flipboard.data.models.ValidItem
import flipboard.model.FeedItem

/**
 * An item the server placed around another one for a third party, e.g. an ad: [ad] is what placed
 * it (a [flipboard.model.Ad] for the app's own ad server), [clickTrackingUrls] are called when it
 * is tapped, [clickUrl] is where a tap on a deep-link ad goes, and [contentItem] is the item shown.
 */
class OtherItem<out T : FeedItem>(
    legacyItem: T,
    val ad: Any?,
    val clickTrackingUrls: List<String>?,
    val clickUrl: String?,
    val contentItem: ValidItem<T>,
) : ValidItem<T>(legacyItem)
