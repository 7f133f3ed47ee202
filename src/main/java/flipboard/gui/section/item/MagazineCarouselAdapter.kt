/*
 * Adapts a fixed list of section items to franchise carousel holders. Each holder is created from
 * the section and parent, then bound to the item found at its position.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ads.SectionActionHandler

import feed.packages.FranchiseCarouselViewHolder
import feed.packages.SectionItem

import flipboard.service.Section

class MagazineCarouselAdapter(private val section: Section, private val actionHandler: SectionActionHandler, private val magazineList: List<SectionItem>) : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {

    override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
        val item = magazineList[position]
        // Binds the inner item, not the SectionItem wrapper, with non-square sizing and "pagebox"
        // as the navigation origin. The position must lie within magazineList.
        holder.bindSectionItem(item = item.item, actionHandler = actionHandler, useSquareDimension = false, navFrom = "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FranchiseCarouselViewHolder {
        return FranchiseCarouselViewHolder.create(section = section, parent = parent)
    }

    /**
     * The count follows the list size, so an empty list shows no holders.
     */
    override fun getItemCount(): Int {
        return magazineList.size
    }
}
