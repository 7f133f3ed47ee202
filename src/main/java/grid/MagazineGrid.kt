package grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.getActivity
import ads.reporting.showMagazineCreationChooser
import flipboard.core.R
import flipboard.gui.MagazineTileView
import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * The profile's grid of the user's magazines, in [recyclerView]: the tile that makes a new one
 * (with [showCreateTile]), the user's own magazines, those they contribute to and their custom
 * feeds; with [showEmptyTile] an empty grid says so. [onOtherItemsCountChanged] hears, whenever
 * the data changes, how many tiles are not the user's own magazines (contributed magazines and
 * custom feeds).
 */
class MagazineGrid(
    private val recyclerView: RecyclerView,
    private val showCreateTile: Boolean,
    private val showEmptyTile: Boolean,
    private val onOtherItemsCountChanged: (Int) -> Unit,
) {
    /** Hears taps on the tiles. */
    interface Listener {
        fun onMagazineGridItemClick(magazineGridItem: MagazineGridItem)
    }

    private var listener: Listener? = null
    private var items: List<MagazineGridItem> = emptyList()
    private var owned: List<Magazine> = emptyList()
    private var contributed: List<Magazine> = emptyList()
    private var customFeeds: List<TocSection> = emptyList()
    private val adapter = GridAdapter()

    init {
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, COLUMNS)
        recyclerView.adapter = adapter
        recyclerView.clipToPadding = false
        recyclerView.setPadding(0, 0, 0, recyclerView.resources.getDimensionPixelSize(R.dimen.magazine_grid_bottom_room))
        rebuild()
    }

    fun setItemClickListener(listener: Listener) {
        this.listener = listener
    }

    /** The user's own and contributed magazines and their custom feeds, in that order. */
    fun setData(userMagazines: List<Magazine>, contributorMagazines: List<Magazine>, customFeeds: List<TocSection>) {
        owned = userMagazines
        contributed = contributorMagazines
        this.customFeeds = customFeeds
        rebuild()
    }

    /** Scrolls to the magazine whose remote id or target is [magazineId]. */
    fun scrollTo(magazineId: String) {
        val position = items.indexOfFirst {
            it is MagazineGridItem.Magazine && (it.magazine.remoteid == magazineId || it.magazine.magazineTarget == magazineId)
        }
        if (position >= 0) recyclerView.scrollToPosition(position)
    }

    /** Shows the tiles again from the top. */
    fun refresh() {
        rebuild()
        recyclerView.scrollToPosition(0)
    }

    private fun rebuild() {
        val tiles = ArrayList<MagazineGridItem>()
        if (showCreateTile) tiles += MagazineGridItem.Create
        owned.mapTo(tiles) { MagazineGridItem.Magazine(it) }
        contributed.mapTo(tiles) { MagazineGridItem.Magazine(it) }
        customFeeds.mapTo(tiles) { MagazineGridItem.Section(it) }
        if (showEmptyTile && owned.isEmpty() && contributed.isEmpty() && customFeeds.isEmpty()) tiles += MagazineGridItem.Empty
        items = tiles
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
        onOtherItemsCountChanged(contributed.size + customFeeds.size)
    }

    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = items.size

        // Magazines and custom feeds are drawn by the app's magazine tile; the create and empty
        // tiles are a title on a plain panel.
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is MagazineGridItem.Magazine, is MagazineGridItem.Section -> VIEW_TYPE_TILE
            else -> VIEW_TYPE_TEXT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == VIEW_TYPE_TILE) {
                object : RecyclerView.ViewHolder(MagazineTileView(parent.context).apply {
                    // The same gap around it as the plain tiles have.
                    val margin = resources.getDimensionPixelSize(R.dimen.magazine_grid_tile_margin)
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { setMargins(margin, margin, margin, margin) }
                }) {}
            } else {
                TileHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_tile, parent, false))
            }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val context = holder.itemView.context
            when (holder) {
                is TileHolder -> holder.title.text = when (item) {
                    MagazineGridItem.Create -> context.getString(R.string.magazine_grid_create)
                    else -> context.getString(R.string.magazine_grid_empty)
                }
                else -> (holder.itemView as MagazineTileView)
                    .bindGridItem(item, isUserMagazineList = true, hasActionMenu = false, gradientId = R.drawable.magazine_tile_placeholder)
            }
            holder.itemView.setOnClickListener {
                // The create tile opens the magazine creator, as the profile's floating button does.
                if (item == MagazineGridItem.Create) showMagazineCreationChooser(it.getActivity(), false, "profile")
                listener?.onMagazineGridItemClick(item)
            }
        }
    }

    private class TileHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.magazine_grid_tile_title)
    }

    private companion object {
        const val COLUMNS = 2
        const val VIEW_TYPE_TEXT = 0
        const val VIEW_TYPE_TILE = 1
    }
}
