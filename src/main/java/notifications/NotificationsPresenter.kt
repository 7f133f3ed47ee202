package notifications

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.TabContent
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.ResponseBody

/**
 * The notifications page of the home (bottom navigation and tablet home): the user's notifications
 * section fetched from the server each time the page is entered, newest first, drawn by
 * [NotificationAdapter] (comments, likes, adds, follows and invites each in their own row). The
 * server counts the notifications read once they were fetched, so the unread count is fetched
 * again afterwards and the tab's dot follows it. Without notifications the page says there are
 * none; a failed fetch shows the network-error row.
 */
class NotificationsPresenter(private val activity: FlipboardActivity) : TabContent {

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.notifications_presenter, null)
    private val list: RecyclerView = view.findViewById(R.id.notifications_presenter_list)
    private val empty: TextView = view.findViewById(R.id.notifications_presenter_empty)
    private val adapter = NotificationAdapter(activity)
    private var request: Disposable? = null

    /** The user's notifications section (followed, or made for this page). */
    val currentSection: Section =
        FlipboardManager.instance.currentUser.findSection(NOTIFICATIONS_SECTION_ID) ?: Section(NOTIFICATIONS_SECTION_ID, "notifications")

    /** The notifications listed now. */
    val feedItems: List<FeedItem>? get() = adapter.itemsList.mapNotNull { it.item }

    init {
        NotificationTabs.instance.refreshUnreadCount()
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
    }

    override fun onEnter(targetSubTabId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = "notifications"
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
        refresh()
        selectSubTab(targetSubTabId)
    }

    /** The page has one list: a sub-tab asked for shows it from the top. */
    fun selectSubTab(targetSubTabId: String?) {
        if (targetSubTabId != null) list.scrollToPosition(0)
    }

    private fun refresh() {
        request?.dispose()
        request = FlipboardManager.instance.flapClient.service.getUpdatedFeed(NOTIFICATIONS_SECTION_ID)
            .subscribeOn(Schedulers.io())
            .map { body -> readItems(body) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                currentSection.items.clear()
                currentSection.items += items
                show(items.sortedByDescending { it.dateCreated }.map { NotificationRow(NotificationRow.RowType.ITEM, it) })
                // Fetched means read: the tab's count follows the server's.
                NotificationTabs.instance.refreshUnreadCount()
            }, {
                show(listOf(NotificationRow(NotificationRow.RowType.NETWORK_ERROR)))
            })
    }

    private fun show(rows: List<NotificationRow>) {
        adapter.setItems(currentSection, rows)
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The streamed feed: each notification, then the section's metadata (not needed here). */
    private fun readItems(body: ResponseBody): List<FeedItem> = body.use {
        val items = ArrayList<FeedItem>()
        JsonParser.fromJsonStreaming(it.source(), JsonObject::class.java).use { values ->
            for (value in values) {
                if (value.get("type")?.asString != "metadata") {
                    items += JsonParser.gson().fromJson(value, FeedItem::class.java)
                }
            }
        }
        items
    }

    override fun release() {
        request?.dispose()
    }

    companion object {
        private const val NOTIFICATIONS_SECTION_ID = "auth/flipboard/notifications"
    }
}
