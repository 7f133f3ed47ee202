package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import feed.packages.FranchiseCarouselViewHolder

import flipboard.model.FeedItem
import flipboard.service.Section

class MagazineFeedAdapter(private val section: Section, private val magazineList: List<FeedItem>) : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {
    override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
        val item = magazineList[position]
        // Tracking usage here is always "magazine", with the phone layout.
        holder.bindFeedItem(
            item = item, feedType = "magazine", useSquareDimension = false
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FranchiseCarouselViewHolder {
        // Unlike the section-item carousel adapter, these holders are created with dismissals
        // enabled. (FranchiseCarouselViewHolder has no dismissal: its create takes the section and
        // parent only, with isFlipMode.)
        return FranchiseCarouselViewHolder.create(section = section, parent = parent)
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }
}
