package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/**
 * A pagebox on a page of its own (a group the feed sends beside its items): its title over its
 * items, laid out by the subclass (a list, a grid, a carousel). The page hands over the pagebox
 * with [setPagebox]; a tapped item opens.
 */
abstract class PageboxView(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs), PagedItemView {
    private val title: TextView by lazy { findViewById(R.id.item_pagebox_title) }
    protected val list: RecyclerView by lazy { findViewById(R.id.item_pagebox_items) }
    private var pagebox: SidebarGroup? = null

    protected val adapter: ChildItemsAdapter by lazy {
        ChildItemsAdapter(cardLayout) { card, child -> ChildItemsAdapter.openChild(card, boundSection, child, "pagebox") }
    }

    /** The card each of the pagebox's items gets. */
    protected abstract val cardLayout: Int

    override fun onFinishInflate() {
        super.onFinishInflate()
        setUpList(list)
        list.adapter = adapter
    }

    protected abstract fun setUpList(list: RecyclerView)

    /** The pagebox this page shows. */
    override fun setPagebox(pagebox: SidebarGroup?) {
        this.pagebox = pagebox
        showPagebox()
    }

    override fun onBind(section: Section, item: FeedItem) {
        showPagebox()
    }

    private fun showPagebox() {
        showText(title, pagebox?.title ?: getItem()?.title)
        adapter.items = pagebox?.items.orEmpty()
    }

    /** Taps go to the pagebox's items. */
    override fun isSelectable(): Boolean = false
}
