package flipboard.gui

/**
 * Exposes an item's position; no range is enforced here.
 */
interface ItemPosition {

    val position: Int
}
