/*
 * Holds a count and four flags as Compose snapshot state, so composables that read them recompose
 * on change; starts enabled and visible.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ActionState {
    var count: Int by mutableStateOf(0)
    var isSelected: Boolean by mutableStateOf(false)
    var isEnabled: Boolean by mutableStateOf(true)
    var isVisible: Boolean by mutableStateOf(true)
    var isActive: Boolean by mutableStateOf(false)
}
