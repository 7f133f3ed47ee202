/*
 * Builds its screen in code, with no layout file: a vertical column holding a title and a list
 * that fills the rest. The list's rows are worked out once, in onCreate, from the intent's extras.
 * A click looks its row up by position in the same list the adapter was given, so rows and entries
 * always line up.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.SectionListItem
import flipboard.service.FlipboardManager

/**
 * A list of one service's sections, under its title: the entry the intent names
 * ("key_section_list_item"), else the current user's sections on the service ("key_account_id",
 * "key_pagekey" the page of the list). Tapping an entry opens that section.
 */
class ServiceListActivity : FlipboardActivity() {

    /**
     * The ArrayAdapter shows each row by its toString, so an entry with no title falls back to its
     * remote id.
     */
    private class Entry(val remoteId: String, val title: String?) {
        override fun toString(): String = title ?: remoteId
    }

    override fun getPageName(): String = "service_list"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceId = intent.getStringExtra(EXTRA_ACCOUNT_ID)
        val title = intent.getStringExtra(EXTRA_TITLE)
        // A parsed section list item wins and yields a single entry. When parsing gives null, the
        // user's sections whose service equals the account id extra are listed instead, so a
        // missing account id matches only sections with a null service.
        val entries = SectionListItem.parse(intent.getStringExtra(EXTRA_SECTION_LIST_ITEM))
            ?.let { listOf(Entry(it.remoteid, it.getTitle())) }
            ?: FlipboardManager.instance.currentUser.sections
                .filter { it.service == serviceId }
                .map { Entry(it.remoteId, it.title) }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val titleView = TextView(this).apply {
            id = R.id.service_list_title
            text = title
            textSize = 20f
            val padding = resources.getDimensionPixelSize(R.dimen.topic_picker_tag_spacing) * 2
            setPadding(padding, padding, padding, padding)
        }
        val listView = ListView(this).apply {
            id = R.id.service_list
            adapter = ArrayAdapter(this@ServiceListActivity, android.R.layout.simple_list_item_1, entries)
            setOnItemClickListener { _, _, position, _ ->
                val entry = entries[position]
                // Passes the entry's remote id and title and the account id, with "service_list"
                // naming where the user came from.
                SectionLinkNavigator.forRemoteId(entry.remoteId, null, entry.title, serviceId, null)
                    .open(this@ServiceListActivity, "service_list")
            }
        }
        root.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 lets the list take all the height left under the
        // wrap-content title, so the list scrolls within the screen instead of pushing the title
        // away.
        root.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    companion object {
        const val EXTRA_ACCOUNT_ID = "key_account_id"
        const val EXTRA_PAGE_KEY = "key_pagekey"
        const val EXTRA_SECTION_LIST_ITEM = "key_section_list_item"
        const val EXTRA_TITLE = "key_title"
    }
}
