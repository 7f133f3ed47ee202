package notifications

import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.TabContent
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The notifications page of the home (bottom navigation and tablet home): the items of the user's
 * notifications section, newest first, each as its text; a tap on one opens the section it links
 * to. An empty section shows that there is nothing yet.
 */
class NotificationsPresenter(private val activity: FlipboardActivity) : TabContent {

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.notifications_presenter, null)
    private val list: ListView = view.findViewById(R.id.notifications_presenter_list)
    private val empty: TextView = view.findViewById(R.id.notifications_presenter_empty)
    private val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
    private var shown: List<FeedItem> = emptyList()

    /** The user's notifications section (followed, or made for this page). */
    val currentSection: Section =
        FlipboardManager.instance.currentUser.findSection(NOTIFICATIONS_SECTION_ID) ?: Section(NOTIFICATIONS_SECTION_ID, "notifications")

    /** The notifications listed now. */
    val feedItems: List<FeedItem>? get() = shown

    init {
        NotificationTabs.instance.refreshUnreadCount()
        list.adapter = adapter
        list.emptyView = empty
        list.setOnItemClickListener { _, _, position, _ ->
            val link = shown.getOrNull(position)?.sectionLinks?.firstOrNull() ?: return@setOnItemClickListener
            SectionLinkNavigator.create(link).open(activity, "notifications")
        }
    }

    override fun onEnter(targetSubTabId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = "notifications"
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
        refresh()
        NotificationTabs.instance.refreshUnreadCount()
        selectSubTab(targetSubTabId)
    }

    /** The page has one list: a sub-tab asked for shows it from the top. */
    fun selectSubTab(targetSubTabId: String?) {
        if (targetSubTabId != null) list.setSelection(0)
    }

    private fun refresh() {
        shown = currentSection.items.sortedByDescending { it.dateCreated }
        adapter.clear()
        adapter.addAll(shown.map { it.plainText ?: it.title.orEmpty() })
    }

    companion object {
        private const val NOTIFICATIONS_SECTION_ID = "auth/flipboard/notifications"
    }
}
