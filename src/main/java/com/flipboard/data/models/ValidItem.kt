package com.flipboard.data.models

import flipboard.model.FeedItem

/**
 * A feed item checked and typed for display: one subclass a kind of content (article, video,
 * audio, image, gallery, status, section, cover, group, ...). [legacyItem] is the item as the
 * server sent it; the typed fields are read from it.
 */
abstract class ValidItem<out T : FeedItem>(
    /** The item as the server sent it. */
    val legacyItem: T,
    /** True when the item was made as a child of a group. */
    val isInGroup: Boolean = false,
) {
    /** How much room the feed gives an item. */
    enum class ItemSize { Small, Medium, Large, FullPage, Undefined }

    val id: String get() = legacyItem.id ?: ""

    /** The server's item kind, e.g. "post", "video", "section". */
    val type: String get() = legacyItem.type ?: ""

    /** The web address of the item's content. */
    open val url: String? get() = legacyItem.sourceURL

    /** True when the content is behind a paywall. */
    val hasPaywall: Boolean get() = legacyItem.paywall

    /** "high" for an item the server marks as breaking or important. */
    val priority: String? get() = legacyItem.priority

    /** The name of the item's source: its publisher or author. */
    val sourceName: String? get() = legacyItem.sourceDomain ?: legacyItem.authorDisplayName

    /**
     * The status this item was shared with, when the server sent it as a status about it (see
     * toValidItem): the feed then shows the status around the item.
     */
    var status: StatusFeedItem<FeedItem>? = null
        internal set

    /** The size the server asks for, null when it asks for none. */
    fun getSize(): ItemSize? = itemSizeOf(legacyItem.layoutSize)

    override fun equals(other: Any?): Boolean =
        other is ValidItem<*> && other.javaClass == javaClass && other.legacyItem == legacyItem

    override fun hashCode(): Int = legacyItem.hashCode()

    /** A short label for logs: the kind, id and title. */
    val debugLabel: String get() = "$type $id: ${legacyItem.strippedTitle}"

    override fun toString(): String = "${javaClass.simpleName}($type, $id)"

    companion object {
        /** The size named by the server ("small", "medium", "large", "fullPage"), or null. */
        fun itemSizeOf(name: String?): ItemSize? = when (name?.lowercase()) {
            "small" -> ItemSize.Small
            "medium" -> ItemSize.Medium
            "large" -> ItemSize.Large
            "fullpage", "full_page" -> ItemSize.FullPage
            else -> null
        }
    }
}
