package flipboard.model

/**
 * One group of the explore page's video home (from the app's settings): the videos of the section
 * [remoteId] as a carousel, or the premium content guide's sections listed under [subhead] ("" for
 * the categories, "Publishers" for the publishers) as rows of tiles.
 */
class FlipboardTvContentGroup(
    var remoteId: String? = null,
    var subhead: String? = null,
)

/** The item as a video of the video home's carousels. */
fun FeedItem.toVideoItem(isInGroup: Boolean): com.flipboard.data.models.MediaItem<FeedItem> =
    com.flipboard.data.models.MediaItem(this, isInGroup)
