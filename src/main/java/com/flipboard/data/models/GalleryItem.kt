/*
 * Wraps an album feed item and reads each property from legacyItem on every access, so nothing is
 * cached and changes to the underlying item show through at once.
 */
package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** An album of pictures (server type "album"). */
class GalleryItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup), AttributedItem<T> {
    val title: String? get() = legacyItem.strippedTitle
    val excerpt: String? get() = legacyItem.excerptText
    /** The album's pictures, null when none is usable. */
    val images: List<ValidImage>?
        get() = legacyItem.items?.mapNotNull { it.availableImage?.toValidImage() }?.takeIf { it.isNotEmpty() }
    /**
     * Unlike id, which turns a missing id into an empty string, this stays null.
     */
    val galleryId: String? get() = legacyItem.id
    override val sectionLink: ValidSectionLink? get() = legacyItem.authorSectionLink?.toValidSectionLink()
    override val attribution: String? get() = legacyItem.authorDisplayName
}
