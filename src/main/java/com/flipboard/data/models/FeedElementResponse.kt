package com.flipboard.data.models

import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink

/**
 * A group of items the server sends together (server type "group"): a franchise with a header, a
 * carousel, or a card of recommended topics or magazines. Its children are valid items in turn.
 */
class FeedElementResponse<out T : FeedItem>(legacyItem: T, isInGroup: Boolean = false) :
    ValidItem<T>(legacyItem, isInGroup) {
    /** The children that could be made valid, in server order. */
    val items: List<ValidItem<FeedItem>> by lazy {
        legacyItem.items?.mapNotNull { it.toValidItem(true) } ?: emptyList()
    }
    val title: String? get() = legacyItem.strippedTitle
    val description: String? get() = legacyItem.description ?: legacyItem.plainText
    /** The text shown over the group, when it has one. */
    val groupHeader: String? get() = title
    /** E.g. "carousel" for a side-scrolling group. */
    val layoutType: String? get() = legacyItem.groupRenderHints?.preferredLayoutStyle
    /** E.g. "recommendedTopics", "recommendedMagazines". */
    val groupType: String? get() = legacyItem.groupType
    /** The kind of list the group holds, e.g. "intro"; its children may override it. */
    val groupListIdentifier: String? get() = legacyItem.listIdentifier
    /** True for a card the server builds from recommendations. */
    val isGroup: Boolean get() = groupType == "recommendedTopics" || groupType == "recommendedMagazines"
    /** True when the user has hidden this franchise. */
    val isHidden: Boolean get() = legacyItem.hidden
    /** The link to the group's whole section ("see more"), when it has one. */
    val sectionLink: ValidSectionLink? get() = legacyItem.moreStoriesSectionLink?.toValidSectionLink()
    val footer: ValidSectionLink? get() = sectionLink

    fun getIsNumbered(): Boolean = legacyItem.numbered

    /** The group's first item, the one that carries its header (customizer and title). */
    fun getHeaderItem(): ValidItem<FeedItem> = items.firstOrNull() ?: BasicItem(legacyItem)
}
