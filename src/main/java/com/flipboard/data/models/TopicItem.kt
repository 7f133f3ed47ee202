package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidImage

/**
 * An item that stands for a section the user can open: a topic, magazine, profile, storyboard
 * (server type "section"). [sectionLink] is where it leads.
 */
class TopicItem<out T : FeedItem>(
    legacyItem: T,
    val sectionLink: ValidSectionLink,
    isInGroup: Boolean = false,
) : ValidItem<T>(legacyItem, isInGroup) {
    val title: String? get() = sectionLink.title ?: legacyItem.strippedTitle
    /** Kind of section, e.g. "topic", "magazine", "profile", "bundle" (a storyboard). */
    val feedType: String? get() = sectionLink.feedType
    val contentType: String? get() = feedType
    val service: String? get() = sectionLink.service
    /** The section's tile picture. */
    val image: ValidImage? get() = legacyItem.availableImage?.toValidImage() ?: sectionLink.image
    val sectionImage: ValidImage? get() = legacyItem.section?.tileImage?.toValidImage()
    /** A picture of what the section holds, shown beside its tile. */
    val previewImage: ValidImage? get() = legacyItem.image?.toValidImage()
    /** Who made the section (a magazine's curator), when known. */
    val author: String? get() = legacyItem.authorDisplayName
    val avatarImage: ValidImage? get() = legacyItem.authorImage?.toValidImage()
    /** How many items or followers the section has, when the server says. */
    val count: Int? get() = legacyItem.section?.count
    val isStoryboard: Boolean get() = feedType == "bundle"
    /** True while the section shows a live stream. */
    val isLive: Boolean get() = legacyItem.section?.isLive == true
    val topicId: String? get() = sectionLink.remoteId
    override val url: String? get() = sectionLink.url ?: legacyItem.sourceURL
}
