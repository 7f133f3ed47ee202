/*
 * A named list row with an icon and optional description, whose doAction runs when the row is
 * tapped.
 */
package flipboard.gui.section

class ActionListItem(
        val actionName: String,
        val actionDescription: String?,
        val actionIconResId: Int,
        val doAction: () -> Unit)
    : SectionListItem2(1)
