/*
 * Models the kinds of entries a feed can hold as a sealed hierarchy, so a when over FeedItem2 can
 * be checked for exhaustiveness. Items that point at a link extend UrlItem. Social items add
 * attribution, section and creation-time data on top of that, while the source, error and state
 * markers carry little or no data. Shareable marks the items that can be shared, which are the
 * article and drawable items.
 */
package app.compose.flip

import android.graphics.drawable.Drawable

sealed class FeedItem2 {
    abstract class UrlItem(val url: String) : FeedItem2()
    abstract class SourceItem : FeedItem2()

    class ArticleItem(
        url: String,
        val title: String?,
        val description: String?,
        val author: String?,
        val image: String?,
        val publisherName: String?,
        val publisherAvatar: String?,
        val articleDate: Long
    ) : UrlItem(url), Shareable

    class DrawableItem(
        url: String,
        val drawable: Drawable
    ) : UrlItem(url), Shareable

    /**
     * This is the shared base for flip and captioned items, and each subclass passes its
     * attribution avatar, section id, social id and creation time up to it.
     */
    abstract class SocialItem(
        url: String,
        val flipAttributionAvatar: String?,
        val fromSectionId: String?,
        val itemSocialId: String?,
        val dateCreated: Long,
    ) : UrlItem(url)

    /**
     * The articleSocialId parameter is stored as the base class's itemSocialId.
     */
    class FlipItem(
        url: String,
        val itemThumbnail: String?,
        val itemTitle: String?,
        val flipAttributionName: String?,
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        articleSocialId: String?,
        dateCreated: Long
    ) : SocialItem(url, flipAttributionAvatar, fromSectionId, articleSocialId, dateCreated)

    class CaptionedItem(
        url: String,
        val caption: String?,
        val isImage: Boolean,
        val flipAttributionName: String?,
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        itemSocialId: String?,
        dateCreated: Long
    ) : SocialItem(url, flipAttributionAvatar, fromSectionId, itemSocialId, dateCreated)

    //source items
    class DomainItem(
        val urlDomain: String,
        ) : FeedItem2.SourceItem()

    object ErrorItem : FeedItem2.SourceItem()
    object EmptyItem : FeedItem2()
    object EndOfFeedItem : FeedItem2()
    object LoadingItem : FeedItem2()

    interface Shareable
}
