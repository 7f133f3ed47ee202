package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** A video (server type "video"). */
open class MediaItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup), AttributedItem<T> {
    val title: String? get() = legacyItem.strippedTitle
    /** The text shown under the video: its title, else its excerpt. */
    val caption: String? get() = title ?: legacyItem.excerptText
    /** The still shown before the video plays. */
    val image: ValidImage? get() = (legacyItem.posterImage ?: legacyItem.availableImage)?.toValidImage()
    val thumbnail: ValidImage? get() = image
    /** Length in seconds, null when unknown. */
    val duration: Int? get() = legacyItem.duration.takeIf { it > 0 }
    /** "high" for a high-quality video. */
    val quality: String? get() = legacyItem.contentQuality
    /** When the video was published, in seconds; null when unknown. */
    val publishedAt: Long? get() = legacyItem.dateCreated.takeIf { it > 0 }
    val mediaId: String? get() = legacyItem.id
    override val sectionLink: ValidSectionLink? get() = legacyItem.authorSectionLink?.toValidSectionLink()
    override val attribution: String? get() = legacyItem.authorDisplayName
    /** The text about the video under its title: its description, else its text. */
    val description: String? get() = legacyItem.description ?: legacyItem.plainText
    /** The name of who made the video. */
    val authorName: String? get() = legacyItem.authorDisplayName
}
