// Build-time name of Compose's TextOverflow: the companion member the app calls, handed on to the real one.
package J0

import androidx.compose.ui.text.style.TextOverflow

class u_2 private constructor() {
    /** Build-time name of TextOverflow.Companion. */
    object a {
        fun b(): TextOverflow = TextOverflow.Ellipsis
    }
}
