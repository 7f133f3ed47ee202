/*
 * A titled group of content drawer items tagged with a group id.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(
    val title: String,
    val groupId: String,
    val itemList: List<ContentDrawerListItem>
)
