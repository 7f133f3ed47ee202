/*
 * Shows a franchise title and description above a horizontal carousel of section links. bind
 * stores the section and the item list, which the inner adapter reads directly for its count, cell
 * creation and binding. bind then decides whether labels show and refreshes the adapter. The
 * layout manager, adapter and spacing decoration are set up once, at construction.
 */
package feed.packages

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.SectionActionHandler
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.TopicItem
import ui.ViewUtils.setTextOrGone as setOptionalText

class FranchiseCarouselHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_franchise_carousel_gateway, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_description)
    private val itemList = itemView.findViewById<RecyclerView>(R.id.package_franchise_carousel_item_list)
    /**
     * This is set on every bind and read by onCreateViewHolder.
     */
    private lateinit var section: Section
    /**
     * bind must run before the carousel lays out, because getItemCount reads this lateinit list.
     */
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>
    /**
     * It is resolved on first use by the item decoration, not at construction.
     */
    private val itemSpacing: Int by lazy {
        computeItemSpacing()
    }

    private val adapter = CarouselAdapter()

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section
        // Any other PackageItem type throws ClassCastException here.
        val franchiseCarouselItem = packageItem as FranchiseCarouselItem
        titleView.setOptionalText(franchiseCarouselItem.title)
        descriptionView.setOptionalText(franchiseCarouselItem.text)
        sectionLinkItems = packageItem.getItems()
        // One TopicItem with feedType profile or topic turns labels on for every cell. For
        // example, one topic among two other items labels all three.
        val showLabels = sectionLinkItems.any { it is TopicItem && (it.feedType == "profile" || it.feedType == "topic") }
        adapter.setShowLabel(showLabels)
        // The whole list and the label flag can change on each bind, so the full data set is
        // refreshed.
        adapter.notifyDataSetChanged()
    }

    //region class CarouselAdapter
    inner class CarouselAdapter : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {

        private var showLabel: Boolean = false

        override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
            // Every cell gets the same label flag and the fixed ngl_carousel source tag.
            holder.bindSectionItem(sectionLinkItems[position], actionHandler, showLabel, "ngl_carousel")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FranchiseCarouselViewHolder {
            return FranchiseCarouselViewHolder.create(section, parent)
        }

        override fun getItemCount(): Int {
            return sectionLinkItems.size
        }

        fun setShowLabel(showLabel: Boolean) {
            this.showLabel = showLabel
        }
    }
    //endregion

    private fun computeItemSpacing(): Int {
        val resources = itemView.context.resources
        return resources.getDimensionPixelSize(R.dimen.spacing_12)
    }

    init {
        itemList.layoutManager = LinearLayoutManager(itemList.context, RecyclerView.HORIZONTAL, false)
        itemList.adapter = adapter
        itemList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Only the first cell gets left spacing, and every cell gets right spacing. So
                // with spacing s the row has s before the first cell and s after each cell.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = itemSpacing
                }
                outRect.right = itemSpacing
            }
        })
    }
}
