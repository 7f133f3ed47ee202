package customfeed

import androidx.compose.material.Checkbox
import androidx.compose.runtime.Composable

/** The tick box a selectable source row shows: ticked when [selected]; a tap calls [onClick]. */
@Composable
fun SelectionToggle(selected: Boolean, onClick: () -> Unit) {
    Checkbox(checked = selected, onCheckedChange = { onClick() })
}
