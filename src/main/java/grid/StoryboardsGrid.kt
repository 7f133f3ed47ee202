/*
 * Shows the user's storyboards as a two-column grid of titled tiles and reports a tap through the
 * constructor callback. load fetches storyboard packages from the API, turns each into a
 * TocSection (dropping those that do not convert) and passes the list to setSections, which
 * replaces the adapter's data wholesale. The adapter reads the sections field at bind time, so it
 * draws whatever list was set last.
 */
package grid

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.TocSection
import flipboard.model.toTocSection
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import rxutil.applySchedulers

/** The profile's grid of the user's storyboards; a tap on one hands it to [onStoryboardClick]. */
class StoryboardsGrid(context: Context, private val onStoryboardClick: (TocSection) -> Unit) {

    /**
     * Created here rather than inflated; callers put this view into their own layout.
     */
    val view: RecyclerView = RecyclerView(context)
    private var sections: List<TocSection> = emptyList()
    private val adapter = StoryboardAdapter()

    init {
        view.layoutManager = GridLayoutManager(context, 2)
        view.adapter = adapter
    }

    /**
     * Replaces the list and redraws every tile, since the new list is never compared with the old
     * one.
     */
    fun setSections(sections: List<TocSection>) {
        this.sections = sections
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
    }

    /** Fetches the user's storyboards again. */
    fun load() {
        // A null package list gives an empty grid; on an error the grid keeps its current tiles
        // and the failure is only logged.
        FlipboardManager.instance.flapClient.getApiService().getStoryboardPackages()
            .applySchedulers()
            .subscribe(
                { response -> setSections(response.packages?.mapNotNull { it.toTocSection() } ?: emptyList()) },
                { Logger.defaultLogger.warn("storyboards not loaded: $it") }
            )
    }

    private inner class StoryboardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_grid_tile, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val section = sections[position]
            // An untitled section gets an empty title, so a reused tile does not keep the previous
            // storyboard's text.
            holder.itemView.findViewById<TextView>(R.id.magazine_grid_tile_title).text = section.title ?: ""
            // Set again on each bind because holders are reused; the listener captures the section
            // at this position.
            holder.itemView.setOnClickListener { onStoryboardClick(section) }
        }
    }
}
