/*
 * Builds the home screen's rows of section tiles and its video carousels. TileRowViewHolder lays
 * out a horizontal LinearLayout and, on each bind, refills it with one tile per section link, up
 * to its column count. Its two subclasses cast the HomeItem to their row type and hand over its
 * links. ItemCarouselViewHolder wraps a horizontal RecyclerView whose inner adapter reads the
 * videos and section id kept on the holder, so bind must set both before it notifies the adapter.
 * Every tap goes to the HomeEventListener given at construction.
 */
package app.tvhome

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tvhome.HomeView.HomeEventListener
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.FeedItem

/** A row of section tiles ([columns] wide); a tap opens the tile's section. */
abstract class TileRowViewHolder(parent: ViewGroup, private val eventHandler: HomeEventListener, private val columns: Int) :
    HomeViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {

    protected fun bindLinks(sectionLinks: List<ValidSectionLink>) {
        val row = itemView as LinearLayout
        // A recycled holder still holds the previous row's tiles; clearing them first keeps the
        // row from piling up tiles past its column count.
        row.removeAllViews()
        // Five links in a three-column row show only the first three; an empty list leaves the row
        // blank.
        sectionLinks.take(columns).forEach { link ->
            val tile = LayoutInflater.from(row.context).inflate(R.layout.flipboard_tv_home_tile, row, false) as TextView
            // Zero width with weight 1 splits the row among the tiles present, so two links in the
            // four-column publisher row each take half the width, not a quarter.
            tile.layoutParams = LinearLayout.LayoutParams(0, tile.layoutParams.height, 1f)
            tile.text = link.title
            tile.setOnClickListener { eventHandler.onSectionClick(link) }
            row.addView(tile)
        }
    }
}

/** A row of up to three category tiles. */
class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: HomeEventListener) : TileRowViewHolder(parent, eventHandler, 3) {
    /**
     * The adapter must pair this holder with SectionGridItem; any other item makes the cast throw.
     */
    override fun bind(item: HomeItem) = bindLinks((item as SectionGridItem).sectionLinks)
}

/** A row of up to four publisher tiles. */
class PublisherGridRowViewHolder(parent: ViewGroup, eventHandler: HomeEventListener) : TileRowViewHolder(parent, eventHandler, 4) {
    /**
     * Likewise, only a PublisherRowItem may be bound here.
     */
    override fun bind(item: HomeItem) = bindLinks((item as PublisherRowItem).sectionLinks)
}

/**
 * A section's videos as a sideways carousel, large for the first group and small for the others
 * ([viewType]); a tap on a video opens it.
 */
class ItemCarouselViewHolder(parent: ViewGroup, private val eventHandler: HomeEventListener, viewType: HomeAdapter.Companion.ViewType) :
    HomeViewHolder(RecyclerView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
    }) {

    // Picked once per holder: the large dimension for ITEM_CAROUSEL_LARGE, the small one for any
    // other view type.
    private val tileWidth = parent.resources.getDimensionPixelSize(
        if (viewType == HomeAdapter.Companion.ViewType.ITEM_CAROUSEL_LARGE) R.dimen.flipboard_tv_home_carousel_large else R.dimen.flipboard_tv_home_carousel_small
    )
    private var videos: List<MediaItem<FeedItem>> = emptyList()
    private var sectionId: String = ""

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = videos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tile = LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_tile, parent, false)
            // Every carousel tile gets the holder's fixed width and keeps the height from its
            // layout.
            tile.layoutParams = RecyclerView.LayoutParams(tileWidth, tile.layoutParams.height)
            return object : RecyclerView.ViewHolder(tile) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val video = videos[position]
            (holder.itemView as TextView).text = video.caption
            // The video is fixed when the tile is bound, while sectionId is read from the holder
            // when the tap happens.
            holder.itemView.setOnClickListener { eventHandler.onItemClick(video, sectionId, it) }
        }
    }

    init {
        (itemView as RecyclerView).adapter = adapter
    }

    // Both fields are replaced before the adapter is told, since its callbacks read them only when
    // it redraws.
    override fun bind(item: HomeItem) {
        val carousel = item as SectionCarouselItem
        videos = carousel.items
        sectionId = carousel.sectionId
        // The new list may share nothing with the old one, so the whole carousel is redrawn.
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
    }
}
