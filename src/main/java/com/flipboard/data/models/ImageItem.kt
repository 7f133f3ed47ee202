package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** A single picture (server type "image"); made only for items with a usable image. */
class ImageItem<out T : FeedItem>(legacyItem: T, val image: ValidImage, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup), AttributedItem<T> {
    val title: String? get() = legacyItem.strippedTitle
    /** The picture's caption. */
    val description: String? get() = legacyItem.plainText ?: title
    /** A short label over the picture, e.g. its source's name. */
    val label: String? get() = legacyItem.sourceDomain
    /** Where tapping the picture's label leads. */
    val link: ValidSectionLink? get() = sectionLink
    override val sectionLink: ValidSectionLink? get() = legacyItem.authorSectionLink?.toValidSectionLink()
    override val attribution: String? get() = image.attribution ?: legacyItem.authorDisplayName
}
