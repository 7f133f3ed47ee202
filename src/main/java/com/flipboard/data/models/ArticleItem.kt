/*
 * Presents a post's feed item as typed fields, each computed from the wrapped item on every
 * access, not stored; images and author links come through their valid-form converters.
 */
package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** An article (server type "post"). */
class ArticleItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup), AttributedItem<T> {
    val title: String? get() = legacyItem.strippedTitle
    /** The article's subtitle or dek, when it has one. */
    val subtitle: String? get() = legacyItem.subtitle
    /**
     * Prefers the stripped excerpt text, falling back to the raw excerpt when the stripped one is
     * null.
     */
    val excerpt: String? get() = legacyItem.strippedExcerptText ?: legacyItem.excerptText
    val image: ValidImage? get() = legacyItem.availableImage?.toValidImage()
    override val sectionLink: ValidSectionLink? get() = legacyItem.authorSectionLink?.toValidSectionLink()
    override val attribution: String? get() = legacyItem.authorDisplayName
}
