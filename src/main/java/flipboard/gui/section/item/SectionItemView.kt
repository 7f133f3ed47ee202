package flipboard.gui.section.item

/**
 * An item view of a section page: the page binds it to its item and shifts it under the header;
 * a full-bleed one fills its area to the page's edges, and can be selected as the page's main item.
 */
interface SectionItemView : StatusItemViewContract {
    fun isFullBleed(): Boolean = false

    override fun isSelectable(): Boolean = isFullBleed()
}
