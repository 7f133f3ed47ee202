package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A "list" item (R.layout.item_list_tablet): its title over the items it lists (the items that
 * refer to it, as the page reports them), one row each (title and publisher). A tapped row opens
 * its own item.
 */
class ListItemView(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs) {
    private val title: TextView by lazy { findViewById(R.id.item_list_title) }
    private val rows: LinearLayout by lazy { findViewById(R.id.item_list_rows) }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title)
        rows.removeAllViews()
        val inflater = LayoutInflater.from(context)
        (item.referredByItems ?: item.items ?: emptyList()).forEach { listed ->
            val row = inflater.inflate(R.layout.item_list_row, rows, false)
            showText(row.findViewById(R.id.item_list_row_title), listed.title)
            showText(row.findViewById(R.id.item_list_row_attribution), attributionOf(listed))
            row.tag = listed
            row.setOnClickListener { ChildItemsAdapter.openChild(it, section, listed, "layout") }
            rows.addView(row)
        }
    }
}
