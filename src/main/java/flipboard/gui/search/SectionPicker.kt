package flipboard.gui.search

import Q8.textChanges
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import flipboard.core.R
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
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
    private val resultList: ListView
    private val results = mutableListOf<SearchResultItem>()
    private val resultAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
    private var searchRequest: Disposable? = null

    init {
        orientation = VERTICAL
        inflate(context, R.layout.section_picker, this)
        searchField = findViewById(R.id.section_picker_search)
        resultList = findViewById(R.id.section_picker_results)
        resultList.adapter = resultAdapter
        resultList.setOnItemClickListener { _, _, position, _ ->
            val item = results[position]
            // A result without a section id is nothing to pick.
            val remoteId = item.remoteid ?: return@setOnItemClickListener
            onPicked(Section(remoteId, item.feedType, item.title, "flipboard", item.imageURL))
        }
        LifecycleBinder.bind(searchField.textChanges().skipInitialValue().debounce(300, TimeUnit.MILLISECONDS), this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ query -> search(query.toString().trim()) }, { })
        if (focusSearch) searchField.requestFocus()
    }

    /** An empty query clears the list. */
    private fun search(query: String) {
        searchRequest?.dispose()
        if (query.isEmpty()) {
            showResults(emptyList())
            return
        }
        searchRequest = FlipboardManager.instance.flapClient.service.searchSections(query, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> showResults(response.stream.flatMap { it.searchResultItems }) }, { })
    }

    private fun showResults(items: List<SearchResultItem>) {
        results.clear()
        results.addAll(items)
        resultAdapter.clear()
        resultAdapter.addAll(items.map { it.title ?: it.remoteid ?: "" })
    }

    override fun onDetachedFromWindow() {
        searchRequest?.dispose()
        super.onDetachedFromWindow()
    }
}
