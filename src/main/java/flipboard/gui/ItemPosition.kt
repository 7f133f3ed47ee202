package flipboard.gui

/**
 * Exposes an item's position; no range is enforced here.
 */
interface ItemPosition {

    // Not "position": its getter would clash with RecyclerView.ViewHolder.getPosition() in holders.
    val itemPosition: Int
}
