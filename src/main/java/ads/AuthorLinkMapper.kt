package ads

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

/** Maps a FeedItem to an author ValidSectionLink, or null if no author metadata is available. */
object AuthorLinkMapper {
    /**
     * A username takes precedence over a user id. Without a service there is no link, even when a
     * username exists.
     */
    private fun authorSectionKey(item: FeedItem): String? {
        val authorUsername = item.authorUsername
        val authorId = item.userid
        val service = item.service ?: return null
        return when {
            authorUsername != null -> Section.sectionIdForUsername(authorUsername, service)
            authorId != null -> Section.sectionIdForUserId(authorId, service)
            else -> null
        }
    }

    /**
     * The link is titled with the author's name; the item's own title and text are not the
     * author's, so the link has no description.
     */
    fun toAuthorSectionLink(item: FeedItem): ValidSectionLink? {
        val authorSectionKey = authorSectionKey(item) ?: return null
        return ValidSectionLink(
            authorSectionKey,
            type = "author",
            feedType = item.feedType,
            title = item.authorDisplayName,
            description = null,
            image = item.authorImage?.toValidImage(),
            service = item.service,
            private = item._private,
            authorDisplayName = item.authorDisplayName
        )
    }
}
