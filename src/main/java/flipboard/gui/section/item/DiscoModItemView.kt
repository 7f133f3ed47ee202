package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section

/**
 * A discovery module (a group of sections to explore) on a phone page: its title over its
 * sections, in a sideways carousel or, for [ItemLayout.GRID], a grid of two columns. On a page of
 * its own ([template] of one area) the cards are large. A tapped card opens its section (or item).
 * [parent] is the page it goes on (the view is added to it by the page).
 */
class DiscoModItemView(
    context: Context,
    parent: ViewGroup?,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    template: SectionPageTemplate?,
    style: ItemLayout,
) : PageItemView(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_disco_mod, this, true)
    }

    private val title: TextView = findViewById(R.id.item_disco_mod_title)
    private val list: RecyclerView = findViewById(R.id.item_disco_mod_list)
    private val adapter = ChildItemsAdapter(
        if (template?.numberOfItems == 1) R.layout.item_child_card_large else R.layout.item_child_card,
    ) { card, child ->
        sectionViewUsageTracker?.let { it.viewCount++ }
        ChildItemsAdapter.openChild(card, boundSection, child, "layout")
    }

    init {
        list.layoutManager = when (style) {
            ItemLayout.GRID -> GridLayoutManager(context, 2)
            ItemLayout.CAROUSEL -> LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        list.adapter = adapter
    }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title)
        adapter.items = item.items.orEmpty()
    }

    /** Taps go to the cards. */
    override fun isSelectable(): Boolean = false
}
