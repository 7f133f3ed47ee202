package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink

/**
 * A status: a short post by a person, maybe about another item (server type "status"). A status in
 * the "intro" list introduces a section: its text is the title, its first link the section.
 */
class StatusFeedItem<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup) {
    /** The status text, HTML stripped. */
    val text: String? get() = legacyItem.plainText
    /** The links in the text (people, topics, ...), in order. */
    val sectionLinks: List<ValidSectionLink>? get() = legacyItem.sectionLinks?.mapNotNull { it.toValidSectionLink() }
    /** The service the status was posted on, e.g. "flipboard", "twitter". */
    val service: String? get() = legacyItem.service
    /** The kind of list the status belongs to, e.g. "intro" for a section's introduction. */
    val listIdentifier: String? get() = legacyItem.listIdentifier
    val title: String? get() = text
    val sectionLink: ValidSectionLink? get() = sectionLinks?.firstOrNull()
}
