package flipboard.model

/**
 * An entry of the explore drawer's lists: a section, a folder of sections, a header or a card.
 * [itemType] tells them apart (the list adapter's view types); a folder lists its [children].
 */
interface ContentDrawerListItem {
    val itemType: Int

    val children: MutableList<ContentDrawerListItem>? get() = null

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_HEADER_WITH_GUIDE_SWITCHER = 1
        const val TYPE_CAROUSEL = 2
        const val TYPE_FOLDER = 3
        const val TYPE_SECTION = 4

        /** How many item types there are (the list adapter's view type count). */
        const val TYPE_COUNT = 5
    }
}
