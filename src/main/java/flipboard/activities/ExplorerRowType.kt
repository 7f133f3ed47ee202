/*
 * Kinds of rows the explorer adapter can bind.
 */
package flipboard.activities

internal enum class ExplorerRowType {
    TOP,
    ALL_SECTIONS,
    SECTION,
    ITEM,
    ITEM_COMMENTARY
}
