/*
 * Builds the list of magazines a user can flip into. It merges the two supplied magazine lists,
 * optionally drops the origin section, keeps titles matching the search case-insensitively, sorts
 * by the chosen mode and emits the result on sortTypeFlow. Each public entry point updates its
 * state and then reruns processMagazineLists. That method cancels any run still in progress, so
 * only the newest state is emitted. The sort mode is persisted as an enum ordinal and read back at
 * construction.
 */
package app.compose.flip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.PreferenceKey
import prefs.PreferenceStore

/**
 * View model responsible for processing & sorting & storing current state of the user's magazines.
 */
class MagazinePickerViewModel(
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userSharedPreferences: PreferenceStore,
) : ViewModel() {
    /**
     * Carries the filtered and sorted magazines, not a sort type; it stays empty until the first
     * processing run emits.
     */
    val sortTypeFlow = MutableStateFlow<List<Magazine>>(emptyList())

    // current search query
    private var searchQuery by mutableStateOf("")

    // current magazine sort type
    var sortType by mutableStateOf(
        SortType.entries.get(userSharedPreferences.getPreference(PreferenceKey.create_flip_magazine_sort_type, 0))
    )

    // magazine that is already selected for flipping into
    var selectedMagazine: Magazine? = null
        private set

    /**
     * Paired with allowFlipIntoOriginSection; both are set only through setPreselection.
     */
    private var originSectionId: String? = null

    private var allowFlipIntoOriginSection: Boolean = true

    private var processJob: Job? = null

    private fun processMagazineLists(query: String) {
        // Each call cancels the earlier coroutine, so only the latest query and sort are emitted.
        processJob?.cancel()
        processJob = viewModelScope.launch {
            // The block reads sortType and the origin filter when it runs on the IO dispatcher, so
            // it sees values set just before this call.
            val sorted = withContext(Dispatchers.IO) {
            val magazines = myMagazinesLambda() + contributorMagazinesLambda()
            val filteredByAllowIntoOriginSection =
                if (!allowFlipIntoOriginSection) magazines.filter { it.remoteId != originSectionId }
                else magazines.toList()

            val searchedFilteredMagazines = if (query.isNotEmpty()) {
                // Substring match ignoring case: the query "trav" keeps both "Travel Picks" and
                // "Time Travel".
                filteredByAllowIntoOriginSection.filter { it.title.contains(query, ignoreCase = true) }
            } else {
                filteredByAllowIntoOriginSection.toList()
            }

            sortMagazines(searchedFilteredMagazines, sortType)
            }
            // Runs on the scope's own dispatcher once the IO block returns.
            sortTypeFlow.emit(sorted)
        }
    }

    private fun sortMagazines(magazines: List<Magazine>, sortType: SortType): List<Magazine> {
        return when (sortType) {
            SortType.MOST_RECENT -> sortMostRecent(magazines)
            SortType.A_TO_Z -> sortAtoZ(magazines)
            SortType.Z_TO_A -> sortZtoA(magazines)
            // MY_ORDER keeps the merged order: my magazines first, then contributor magazines,
            // each in its supplied order.
            SortType.MY_ORDER -> magazines
        }
    }

    private fun sortAtoZ(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedWith(MagazineTitleComparator())
    }

    private fun sortMostRecent(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedWith(MagazineRecencyComparator())
    }

    private fun sortZtoA(magazines: List<Magazine>): List<Magazine> {
        return magazines.sortedWith(MagazineTitleDescComparator())
    }

    /**
     * Call this to refilter and resort the magazine lists.
     */
    fun refreshMagazines() {
        processMagazineLists(searchQuery)
    }

    fun changeSortType(newMagazineSortType: SortType) {
        sortType = newMagazineSortType
        processMagazineLists(searchQuery)
        // The ordinal is stored here, and the constructor maps it back through SortType.entries,
        // so the enum order must stay stable.
        userSharedPreferences.setPreference(PreferenceKey.create_flip_magazine_sort_type, sortType.ordinal)
    }

    /**
     * Filter magazine list based on search value
     */
    fun updateSearch(search: String) {
        // Trimming makes "  news " search for "news", and a blank entry shows the unfiltered list.
        searchQuery = search.trim()
        processMagazineLists(searchQuery)
    }

    /**
     * Set the origin section filter and, if an ID is given, the initially pre-selected magazine.
     */
    fun setPreselection(preselectedMagazineId: String?, originSectionId: String?, allowFlipIntoOriginSection: Boolean) {
        this.originSectionId = originSectionId
        this.allowFlipIntoOriginSection = allowFlipIntoOriginSection
        processMagazineLists(searchQuery)

        // The lookup uses the full merged lists, with no search or origin filter. An unknown ID
        // sets null; a null ID leaves the earlier selection.
        if (preselectedMagazineId != null) {
            // Match magazine remote ID and use that.
            selectedMagazine = findMagazineByRemoteId(preselectedMagazineId)
        }
    }

    fun findMagazineByRemoteId(remoteId: String) : Magazine? {
        // My magazines come first, so when both lists hold the same remoteId, the entry from my
        // magazines wins.
        return (myMagazinesLambda() + contributorMagazinesLambda())
            .firstOrNull { mag -> mag.remoteId == remoteId }
    }

    private class MagazineTitleComparator : Comparator<Magazine> {
        override fun compare(
            o1: Magazine,
            o2: Magazine
        ): Int {
            return compareValues(o1.title, o2.title)
        }
    }

    private class MagazineRecencyComparator : Comparator<Magazine> {
        override fun compare(
            o1: Magazine,
            o2: Magazine
        ): Int {
            // Uses dateModified when positive, else dateCreated, and takes o2 first so newer
            // magazines sort earlier. Example: o1 modified at 100 and o2 unmodified but created at
            // 200 gives compareValues(200, 100) > 0, placing o2 before o1.
            val dateModifiedA = if (o2.dateModified > 0L) o2.dateModified else o2.dateCreated
            val dateModifiedB = if (o1.dateModified > 0L) o1.dateModified else o1.dateCreated
            return compareValues(dateModifiedA, dateModifiedB)
        }
    }

    private class MagazineTitleDescComparator: Comparator<Magazine> {
        override fun compare(
            o1: Magazine,
            o2: Magazine
        ): Int {
            // Swapped arguments reverse A_TO_Z. Titles compare by char code, so uppercase titles
            // sort before lowercase ones.
            return compareValues(o2.title, o1.title)
        }
    }

    /**
     * The preference stores these ordinals, MY_ORDER 0 through Z_TO_A 3; the default of 0 selects
     * MY_ORDER.
     */
    enum class SortType {
        MY_ORDER,
        MOST_RECENT,
        A_TO_Z,
        Z_TO_A
    }
}
