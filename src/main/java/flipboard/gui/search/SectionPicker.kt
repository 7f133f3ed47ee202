package flipboard.gui.search

import Q8.textChanges
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.core.R
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import lifecycle.LifecycleBinder
import java.util.concurrent.TimeUnit

/**
 * Finds a section to pick: typing in the search field searches the server's sections (topics,
 * magazines, people) and lists those found; a tap on one hands it to [onPicked] as a [Section].
 * With [focusSearch] the search field takes the focus as the picker opens. The searches stop when
 * the picker leaves the window.
 */
class SectionPicker(
    context: Context,
    attrs: AttributeSet?,
    focusSearch: Boolean,
    private val onPicked: (Section) -> Unit,
) : LinearLayout(context, attrs) {

    /** The picker itself, for the screens that hold it as a page. */
    val view: View get() = this

    private val searchField: EditText
    private val sectionSearch: SectionSearchResults

    init {
        orientation = VERTICAL
        inflate(context, R.layout.section_picker, this)
        searchField = findViewById(R.id.section_picker_search)
        sectionSearch = SectionSearchResults(findViewById(R.id.section_picker_results)) { item, remoteId ->
            onPicked(Section(remoteId, item.feedType, item.title, "flipboard", item.imageURL))
        }
        LifecycleBinder.bind(searchField.textChanges().skipInitialValue().debounce(300, TimeUnit.MILLISECONDS), this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ query -> sectionSearch.search(query.toString().trim()) }, { })
        if (focusSearch) searchField.requestFocus()
    }

    override fun onDetachedFromWindow() {
        sectionSearch.stop()
        super.onDetachedFromWindow()
    }
}
