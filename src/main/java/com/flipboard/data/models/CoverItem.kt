package com.flipboard.data.models

import flipboard.model.FeedItem

/** The author line of a section's cover. */
data class CoverAuthor(
    val name: String?,
    val link: ValidSectionLink?,
    val image: ValidImage?,
    val username: String?,
)

/**
 * A section's cover (server type "sectionCover"): its picture, description and author, shown as
 * the feed's header. A copy with some fields replaced can stand for a configured feed's header.
 */
class CoverItem<out T : FeedItem>(
    legacyItem: T,
    /** The id of the section the cover belongs to. */
    val sectionRemoteId: String,
    val sectionLogId: String,
    val image: ValidImage?,
    val title: String?,
    val description: String?,
    val author: CoverAuthor,
) : ValidItem<T>(legacyItem) {
    val authorName: String? get() = author.name
    val link: ValidSectionLink? get() = author.link
    val avatar: ValidImage? get() = author.image

    /** The story the cover features, when it features one. */
    val mainItem: FeedItem? get() = legacyItem.items?.firstOrNull()

    fun copy(
        image: ValidImage? = this.image,
        title: String? = this.title,
        description: String? = this.description,
        author: CoverAuthor = this.author,
    ): CoverItem<T> = CoverItem(legacyItem, sectionRemoteId, sectionLogId, image, title, description, author)
}
