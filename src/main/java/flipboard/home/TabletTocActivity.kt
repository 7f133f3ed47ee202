/*
 * Hosts four home pages in a ViewFlipper, each paired with a tab and an OpenAction. The position
 * in pages is shared by the flipper's children, the tab views and the titles. select is the one
 * path that switches pages: it calls onExit on the old page, onEnter on the new one, and moves the
 * tab highlight. The shown index is saved across recreation. Otherwise the intent's action picks
 * the page, and a new intent goes through the same path. Back returns to the tiles before leaving,
 * and every page is released on destroy.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import ads.reporting.ProfilePageView
import app.toc.TocView
import flipboard.activities.FlipboardActivity
import flipboard.activities.PageStateHolder
import flipboard.core.R
import flipboard.gui.TabContent
import androidx.lifecycle.ViewModelProvider
import notifications.NotificationsPresenter
import search.SearchPresenter

/**
 * The tablet home: the followed sections as tiles (the table of contents), explore, notifications
 * and the profile, one page at a time under a row of tabs. The intent names the page to open
 * ([OpenAction]) and, for explore and notifications, the sub-tab.
 */
class TabletTocActivity : FlipboardActivity() {

    /** The page the home opens on. */
    enum class OpenAction { OPEN_TILES_PAGE, OPEN_EXPLORE, OPEN_NOTIFICATIONS, OPEN_PROFILE }

    /** Sort, filter and search of the tiles, kept across rotation. */
    class TocState : PageStateHolder(), TocView.TocModel {
        /**
         * Defaults until the user changes them; the ViewModel instance outlives rotation, so the
         * changes do too.
         */
        override var canReorder: Boolean = true
        override var sortOrder = TocView.TocSortOrder.USER_DEFINED
        override var filterText: CharSequence = ""
        override var filterCategory = TocView.TocFilterCategory.ALL
    }

    /**
     * The order here fixes the indices used by flipper, tabs and titles; all must stay in step.
     */
    private lateinit var pages: List<Pair<OpenAction, TabContent>>
    private lateinit var flipper: ViewFlipper
    private lateinit var tabs: LinearLayout
    /**
     * -1 means no page shown yet, so the first select skips onExit.
     */
    private var selected = -1

    override fun getPageName(): String = "tablet_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tablet_toc)
        flipper = findViewById(R.id.tablet_toc_pages)
        tabs = findViewById(R.id.tablet_toc_tabs)
        // Returns the same TocState after a configuration change.
        val state = ViewModelProvider(this).get(TocState::class.java)
        pages = listOf(
            OpenAction.OPEN_TILES_PAGE to TocView(this, state, showHeader = true, showCoverStories = true),
            OpenAction.OPEN_EXPLORE to SearchPresenter(this, flipper),
            OpenAction.OPEN_NOTIFICATIONS to NotificationsPresenter(this),
            OpenAction.OPEN_PROFILE to ProfilePageView(this),
        )
        // Read by the same index as pages; a page without a matching entry here makes
        // titles[index] throw.
        val titles = intArrayOf(R.string.following_title, R.string.explore_page_name,
            R.string.content_guide_notifications_section_display_name, R.string.profile)
        pages.forEachIndexed { index, (_, page) ->
            flipper.addView(page.view)
            val tab = LayoutInflater.from(this).inflate(R.layout.tablet_toc_tab, tabs, false) as TextView
            tab.setText(titles[index])
            // Tab taps pass no sub-tab and "tablet_toc" as their origin.
            tab.setOnClickListener { select(index, null, "tablet_toc") }
            tabs.addView(tab)
        }
        // -1 when there is no saved state or the key is absent.
        val restored = savedInstanceState?.getInt(STATE_SELECTED, -1) ?: -1
        // A restored page is entered with no origin; a fresh start reads the intent instead.
        if (restored >= 0) select(restored, null, null) else open(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED, selected)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent) {
        // A missing or foreign extra falls back to the tiles; all four actions are in pages, so
        // indexOfFirst always finds one.
        val action = (intent.getSerializableExtra(EXTRA_OPEN_ACTION) as? OpenAction) ?: OpenAction.OPEN_TILES_PAGE
        select(pages.indexOfFirst { it.first == action }, intent.getStringExtra(EXTRA_SUB_TAB_ID),
            intent.getStringExtra("flipboard_nav_from"))
    }

    private fun select(index: Int, subTabId: String?, navFrom: String?) {
        // Tapping the shown tab does nothing. With a sub-tab, the shown page is exited and entered
        // again so it can switch sub-tab.
        if (index == selected && subTabId == null) return
        if (selected >= 0) {
            pages[selected].second.onExit()
            tabs.getChildAt(selected).isSelected = false
        }
        selected = index
        tabs.getChildAt(index).isSelected = true
        // The flipper child at index is the page at the same index, added in order in onCreate.
        flipper.displayedChild = index
        pages[index].second.onEnter(subTabId, navFrom)
    }

    /**
     * Index 0 is the tiles, so any higher index counts as another page.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back from another page returns to the tiles; from the tiles it leaves.
        if (selected > 0) select(0, null, "back") else @Suppress("DEPRECATION") super.onBackPressed()
    }

    override fun onDestroy() {
        // Guards against onCreate having failed before pages was assigned, which would otherwise
        // throw here.
        if (this::pages.isInitialized) pages.forEach { it.second.release() }
        super.onDestroy()
    }

    companion object {
        /**
         * createIntent writes these keys and open reads them; "flipboard_nav_from" is spelled out
         * in both places.
         */
        private const val EXTRA_OPEN_ACTION = "extra_open_action"
        private const val EXTRA_SUB_TAB_ID = "extra_target_sub_tab_id"
        /**
         * Holds the shown index, restored in onCreate.
         */
        private const val STATE_SELECTED = "tablet_toc_selected"

        /** The tablet home opened on [action]'s page; [subTabId] picks a sub-tab of explore or notifications. */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String?, action: OpenAction = OpenAction.OPEN_TILES_PAGE, subTabId: String? = null): Intent =
            Intent(context, TabletTocActivity::class.java)
                .putExtra("flipboard_nav_from", navFrom)
                .putExtra(EXTRA_OPEN_ACTION, action)
                .putExtra(EXTRA_SUB_TAB_ID, subTabId)
    }
}
