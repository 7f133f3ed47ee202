/*
 * Marks package items that report whether they can be expanded.
 */
package feed.packages

interface ExpandableItem {
    val isExpandable: Boolean
}
