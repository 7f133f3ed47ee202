package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** Any other item with a title or text: shown as text with its pictures, if any. */
class BasicItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup), AttributedItem<T> {
    val title: String? get() = legacyItem.strippedTitle ?: legacyItem.plainText
    val excerpt: String? get() = legacyItem.excerptText
    /** The item's picture and its inline pictures. */
    val images: List<ValidImage>
        get() = (listOfNotNull(legacyItem.availableImage) + (legacyItem.inlineItems?.mapNotNull { it.image } ?: emptyList()))
            .mapNotNull { it.toValidImage() }
    override val sectionLink: ValidSectionLink? get() = legacyItem.authorSectionLink?.toValidSectionLink()
    override val attribution: String? get() = legacyItem.authorDisplayName
}
