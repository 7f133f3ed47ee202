/*
 * Enumerates two item layout values, CAROUSEL and GRID.
 */
package flipboard.gui.section.item

enum class ItemLayout {
    CAROUSEL, GRID
}
