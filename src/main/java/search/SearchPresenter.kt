package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ExploreTabAdapter
import flipboard.gui.TabContent
import flipboard.gui.search.SectionSearchResults
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import Q8.a_2
import java.util.concurrent.TimeUnit

/**
 * The explore page of the bottom navigation: the server's content guide, one tab per group
 * (a sub-tab id names a group), and over it a search field; typing searches the server's
 * sections and lists the matches, a tap on one opens it.
 */
class SearchPresenter(
    private val activity: FlipboardActivity,
    parent: ViewGroup
) : TabContent {

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.search_presenter, parent, false)
    private val searchBar: EditText = view.findViewById(R.id.search_presenter_search_bar)
    private val tabs: TabLayout = view.findViewById(R.id.search_presenter_tabs)
    private val pager: ViewPager2 = view.findViewById(R.id.search_presenter_pager)
    private val resultList: ListView = view.findViewById(R.id.search_presenter_results)

    private val guideAdapter = ExploreTabAdapter(activity)
    private val sectionSearch = SectionSearchResults(resultList, ::showSearching) { item, remoteId ->
        SectionLinkNavigator.forRemoteId(remoteId, item.feedType, item.title, null, item.imageURL)
            .open(activity, "search")
    }

    private var guideLoaded = false
    private var pendingGroupId: String? = null

    init {
        pager.adapter = guideAdapter
        // A tapped tab's page is shown at once (no smooth scroll): a page that a scroll has bound off
        // screen (the TV home) is dropped and put back by a layout in flight, and content it gets
        // meanwhile is never laid out.
        TabLayoutMediator(tabs, pager, true, false) { tab, position -> tab.text = guideAdapter.getGroupTitle(position) }.attach()
        a_2.a(searchBar)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { query -> sectionSearch.search(query.toString().trim()) }
    }

    override fun onEnter(targetSubTabId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = "explore"
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
        if (!guideLoaded) loadContentGuide()
        selectSubTab(targetSubTabId)
    }

    /** Shows the content guide's group [targetSubTabId] (once the guide is loaded); null keeps the tab shown. */
    fun selectSubTab(targetSubTabId: String?) {
        if (targetSubTabId == null) return
        val index = guideAdapter.indexOfGroup(targetSubTabId)
        if (index >= 0) {
            pendingGroupId = null
            pager.currentItem = index
        } else {
            pendingGroupId = targetSubTabId
        }
    }

    private fun loadContentGuide() {
        FlipboardManager.instance.flapClient.service.getContentGuide()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ guide ->
                guideLoaded = true
                guideAdapter.updateGroups(guide.sections.orEmpty())
                pendingGroupId?.let { selectSubTab(it) }
            }, { })
    }

    /** Results, or a query typed, hide the guide; an empty query shows it again. */
    private fun showSearching(items: List<SearchResultItem>) {
        val searching = items.isNotEmpty() || searchBar.text.isNotBlank()
        resultList.visibility = if (searching) View.VISIBLE else View.GONE
        pager.visibility = if (searching) View.GONE else View.VISIBLE
        tabs.visibility = pager.visibility
    }

    override fun release() {
        sectionSearch.stop()
    }
}
