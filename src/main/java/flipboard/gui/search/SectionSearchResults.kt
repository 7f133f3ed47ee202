package flipboard.gui.search

import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The server's section search in a list (the explore page's and the section picker's): [search] asks
 * for the sections (topics, magazines, people) a query finds and lists their titles, an empty query
 * clears the list; [onShown] hears each list shown. A tap on a result with a section id hands it to
 * [onTap]. [stop] drops the search under way.
 */
class SectionSearchResults(
    list: ListView,
    private val onShown: (List<SearchResultItem>) -> Unit = {},
    onTap: (item: SearchResultItem, remoteId: String) -> Unit,
) {
    private val results = mutableListOf<SearchResultItem>()
    private val adapter = ArrayAdapter<String>(list.context, android.R.layout.simple_list_item_1)
    private var request: Disposable? = null

    init {
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val item = results[position]
            // A result without a section id is nothing to open or pick.
            item.remoteid?.let { onTap(item, it) }
        }
    }

    fun search(query: String) {
        request?.dispose()
        if (query.isEmpty()) {
            show(emptyList())
            return
        }
        request = FlipboardManager.instance.flapClient.service.searchSections(query, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> show(response.stream.flatMap { it.searchResultItems }) }, { show(emptyList()) })
    }

    private fun show(items: List<SearchResultItem>) {
        results.clear()
        results.addAll(items)
        adapter.clear()
        adapter.addAll(items.map { it.title ?: it.remoteid ?: "" })
        onShown(items)
    }

    fun stop() {
        request?.dispose()
    }
}
