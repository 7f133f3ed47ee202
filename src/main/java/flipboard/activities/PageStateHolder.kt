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

    private val positions: MutableMap<Section, String?> = HashMap()
    private var preselectedItemOpened = false

    /** Per section, the id of the item its feed reopens at (as [ads.SectionStore.savedPositions]). */
    fun savedPositions(): MutableMap<Section, String?> = positions

    /** The item this page was opened for was already shown full screen (as [ads.SectionStore.openedPreselectedItem]). */
    fun openedPreselectedItem(): Boolean = preselectedItemOpened

    fun setOpenedPreselectedItem(opened: Boolean) {
        preselectedItemOpened = opened
    }
}
