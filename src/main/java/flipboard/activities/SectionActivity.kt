package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.flipboard.data.models.ValidItem
import com.google.gson.JsonObject
import feed.packages.PackageItem
import feed.packages.PackageItemFactory
import flipboard.core.R
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import intents.IntentExtras
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * A section's screen: the section's items from the server in the vertical feed, newest first. Each
 * item is typed as the feed's code types it ([toValidItem], then [PackageItemFactory]); scrolling
 * to the end loads the next page, pulling down reloads the section. An empty section and a failed
 * load show a line saying so.
 */
class SectionActivity : FlipboardActivity() {

    lateinit var section: Section
        private set

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    private lateinit var titleView: TextView
    private val adapter = FeedAdapter()
    private val subscriptions = CompositeDisposable()

    /** The key of the next page, null when the server has no more. */
    private var nextPageKey: String? = null
    private var loading = false

    /** True once the last page has been loaded and the end of the feed shows. */
    val isEndOfFeed: Boolean get() = nextPageKey == null && adapter.rows.isNotEmpty() && !loading

    override fun getPageName(): String = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = IntentExtras.getString(intent, IntentExtras.EXTRA_SECTION_ID)
        if (remoteId == null) {
            finish()
            return
        }
        section = navigation.ActivityRepository.getSection(intent) ?: Section(remoteId)
        setContentView(R.layout.section_activity)
        titleView = findViewById(R.id.section_title)
        emptyView = findViewById(R.id.section_empty)
        refreshLayout = findViewById(R.id.section_refresh)
        titleView.text = section.title
        val list = findViewById<RecyclerView>(R.id.section_feed_list)
        val layoutManager = LinearLayoutManager(this)
        list.layoutManager = layoutManager
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) loadNextPage()
            }
        })
        refreshLayout.setOnRefreshListener { refresh() }
        refresh()
    }

    override fun onDestroy() {
        subscriptions.clear()
        super.onDestroy()
    }

    /** Reloads the section from its first page. */
    fun refresh() {
        load(null)
    }

    /** Loads the page after the ones shown, if the server has one and no load is running. */
    fun loadNextPage() {
        val pageKey = nextPageKey ?: return
        load(pageKey)
    }

    private fun load(pageKey: String?) {
        if (loading) return
        loading = true
        refreshLayout.isRefreshing = pageKey == null
        val api = FlipboardManager.instance.flapClient.service
        val request = if (pageKey == null) {
            api.getUpdatedFeed(section.remoteId)
        } else {
            api.updateFeedPage(section.remoteId, PAGE_SIZE, pageKey, true)
        }
        subscriptions.add(
            request
                .subscribeOn(Schedulers.io())
                .map { body -> readPage(body) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page -> onPageLoaded(page, pageKey == null) }, { error -> onLoadFailed(error) })
        )
    }

    /** The streamed page: each item, then a metadata value with the section's title and next page key. */
    private fun readPage(body: ResponseBody): Page = body.use {
        val items = ArrayList<FeedItem>()
        var title: String? = null
        var pageKey: String? = null
        val iterator = JsonParser.fromJsonStreaming(it.source(), JsonObject::class.java)
        iterator.use { values ->
            for (value in values) {
                if (value.get("type")?.asString == "metadata") {
                    title = value.get("title")?.takeUnless { t -> t.isJsonNull }?.asString
                    pageKey = value.get("pageKey")?.takeUnless { k -> k.isJsonNull }?.asString
                } else {
                    items += JsonParser.gson().fromJson(value, FeedItem::class.java)
                }
            }
        }
        Page(items, title, pageKey)
    }

    private fun onPageLoaded(page: Page, firstPage: Boolean) {
        loading = false
        refreshLayout.isRefreshing = false
        page.title?.let {
            section.title = it
            titleView.text = it
        }
        if (firstPage) {
            section.items.clear()
            adapter.rows.clear()
        }
        section.items += page.items
        nextPageKey = page.nextPageKey
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        page.items.forEach { feedItem ->
            val validItem = feedItem.toValidItem() ?: return@forEach
            val size = validItem.getSize() ?: ValidItem.ItemSize.Medium
            val packageItem = PackageItemFactory.create(
                size, validItem, section, null, null, width, height, null, null, false
            ) ?: return@forEach
            adapter.rows += Row(packageItem, validItem)
        }
        adapter.notifyDataSetChanged()
        emptyView.visibility = if (adapter.rows.isEmpty()) View.VISIBLE else View.GONE
        emptyView.setText(R.string.toc_no_items_error_msg)
        findViewById<View>(R.id.section_end_of_feed).visibility = if (isEndOfFeed) View.VISIBLE else View.GONE
    }

    private fun onLoadFailed(error: Throwable) {
        loading = false
        refreshLayout.isRefreshing = false
        if (adapter.rows.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            emptyView.setText(R.string.something_wrong_error_message)
        }
    }

    private class Page(val items: List<FeedItem>, val title: String?, val nextPageKey: String?)

    /** One row of the feed: the kind of package row the feed's code picked, and its item. */
    class Row(val packageItem: PackageItem, val item: ValidItem<FeedItem>)

    /** The rows of the feed: each item's title, author and the kind of row it is. */
    class FeedAdapter : RecyclerView.Adapter<FeedAdapter.Holder>() {
        val rows = ArrayList<Row>()

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.section_feed_row, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            val item = row.item.legacyItem
            holder.title.text = item.strippedTitle ?: item.text
            holder.author.text = item.authorDisplayName ?: item.sourceDomain
            holder.kind.text = row.packageItem.viewType.name
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.section_feed_row_title)
            val author: TextView = view.findViewById(R.id.section_feed_row_author)
            val kind: TextView = view.findViewById(R.id.section_feed_row_kind)
        }
    }

    companion object {
        private const val PAGE_SIZE = 30

        /** Opens [section]; [navFrom] names where the user came from, for usage events. */
        @JvmStatic
        fun createIntent(context: Context, section: Section, navFrom: String?): Intent =
            createIntent(context, section.remoteId, navFrom)

        @JvmStatic
        fun createIntent(context: Context, remoteId: String, navFrom: String?): Intent =
            Intent(context, SectionActivity::class.java)
                .putExtra(IntentExtras.EXTRA_SECTION_ID, remoteId)
                .putExtra(IntentExtras.EXTRA_NAV_FROM, navFrom)
    }
}
