package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** A piece of audio, e.g. a podcast episode (server type "audio"). */
class AudioItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup), AttributedItem<T> {
    val title: String? get() = legacyItem.strippedTitle
    val image: ValidImage? get() = (legacyItem.albumArtImage ?: legacyItem.availableImage)?.toValidImage()
    /** Length in seconds, null when unknown. */
    val duration: Int? get() = legacyItem.duration.takeIf { it > 0 }
    override val sectionLink: ValidSectionLink? get() = legacyItem.authorSectionLink?.toValidSectionLink()
    override val attribution: String? get() = legacyItem.authorDisplayName
}
