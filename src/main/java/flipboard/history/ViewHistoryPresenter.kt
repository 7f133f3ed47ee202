package flipboard.history

import ads.SectionActionHandler
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import data.ViewHistoryViewModel
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The view history screen: a header with back and clear, and the viewed items, newest first, as
 * [viewModel] gives them (the list follows the database as views are recorded or cleared); a tap
 * opens an item again. While the screen is active its time is counted, and its exit is logged
 * with that time and where the user came from ([navFrom]).
 */
class ViewHistoryPresenter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val viewModel: ViewHistoryViewModel,
    private val navFrom: String,
) {
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.view_history_screen, null)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.view_history_list)
    private val emptyView: TextView = contentView.findViewById(R.id.view_history_empty)
    private val clearButton: View = contentView.findViewById(R.id.view_history_clear)
    private val layoutManager = LinearLayoutManager(activity)
    private val actionHandler = SectionActionHandler(activity, null, section, null, null, null, null, "view_history", null)
    private val adapter = ViewHistoryAdapter(actionHandler, layoutManager, section)

    private var activeSinceMillis = 0L

    fun getContentView(): View = contentView

    fun onCreate(savedInstanceState: Bundle?) {
        contentView.findViewById<TextView>(R.id.view_history_title).text = section.title
        contentView.findViewById<View>(R.id.view_history_back).setOnClickListener { activity.goBack() }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        clearButton.setOnClickListener {
            ViewHistoryHelper.showClearHistoryDialog(activity, viewModel.database) {
                adapter.submitList(emptyList())
                showEmpty(true)
            }
        }
        viewModel.items.observe(activity) { entries ->
            adapter.submitList(entries)
            showEmpty(entries.isEmpty())
        }
    }

    private fun showEmpty(empty: Boolean) {
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        clearButton.isEnabled = !empty
    }

    /**
     * The screen became visible ([active]) or left; [userVisible] tells that the user sees it. The
     * exit event carries the time since it became active.
     */
    fun setActive(active: Boolean, userVisible: Boolean) {
        if (active && userVisible) {
            if (activeSinceMillis == 0L) {
                activeSinceMillis = System.currentTimeMillis()
            }
        } else if (activeSinceMillis > 0) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section).apply {
                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - activeSinceMillis)
            }.submit()
            activeSinceMillis = 0L
        }
    }

    /** The screen has nothing of its own to close first: back leaves it. */
    fun handleBackPress(): Boolean = false

    fun onDestroy() {
        recyclerView.adapter = null
    }
}
