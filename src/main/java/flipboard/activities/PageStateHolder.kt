package flipboard.activities

import androidx.lifecycle.ViewModel
import flipboard.service.Section

/**
 * ViewModel, so these page states and flags outlive configuration changes such as rotation.
 */
open class PageStateHolder : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.PageState>? = null
    var isLoading = false
    var isDirty = false
    var isReady = false

    /** The sections the user engaged with on this page (as [ads.SectionStore.engagedSections]). */
    val engagedSections: MutableMap<Section, Boolean> = HashMap()
}
