package flipboard.activities

import androidx.lifecycle.ViewModel

/**
 * ViewModel, so these page states and flags outlive configuration changes such as rotation.
 */
open class PageStateHolder : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.PageState>? = null
    var isLoading = false
    var isDirty = false
    var isReady = false
}
