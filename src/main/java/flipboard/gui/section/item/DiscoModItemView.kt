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
 * sections, in a sideways carousel or, for [ItemLayout.GRID], a grid of two columns ([ItemAdapter]'s
 * tiles). On a page of its own ([template] of one area) the tiles are tall. A tapped tile opens its
 * section (or item).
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
    private val tileType = if (template?.numberOfItems == 1) AdapterTileType.TALL else AdapterTileType.STANDARD_SQUARE

    /** The carousel's adapter, made for the section the module was bound in ([adapterSection]). */
    private var adapter: ItemAdapter? = null
    private var adapterSection: Section? = null

    init {
        list.layoutManager = when (style) {
            ItemLayout.GRID -> GridLayoutManager(context, 2)
            ItemLayout.CAROUSEL -> LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title)
        val adapter = adapter?.takeIf { adapterSection === section } ?: ItemAdapter(tileType, section).also {
            adapter = it
            adapterSection = section
            list.adapter = it
        }
        adapter.submitList(item.items.orEmpty())
    }

    /** Taps go to the cards. */
    override fun isSelectable(): Boolean = false
}
