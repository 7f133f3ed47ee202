/*
 * Shows a horizontal, snapping carousel of recommended magazines with a fixed header and
 * subheader. create builds the ConstraintLayout root and inflates the carousel layout into it.
 * init wires the RecyclerView and a scroll listener. bind sets the current MagazinesCardItem,
 * installs a fresh adapter, requests commentary and logs an impression. The scroll listener reads
 * the item stored by bind, so it depends on bind having run first.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.MagazineCarouselAdapter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.SectionActionHandler

class MagazineCarouselViewHolder private constructor(
    itemView: View,
    private val sectionViewUsageTracker: SectionViewUsageTracker,
    private val actionHandler: SectionActionHandler,
): PackageItemViewHolder(itemView) {
    companion object {
        /**
         * Creates a full-width, wrap-height root; inflate attaches the carousel layout to it, so
         * the lookups below find their views.
         */
        fun create(
            parent: ViewGroup,
            sectionViewUsageTracker: SectionViewUsageTracker,
            actionHandler: SectionActionHandler,
        ): MagazineCarouselViewHolder {
            return with(parent.context) {
                MagazineCarouselViewHolder(
                    itemView = ConstraintLayout(this).apply {
                        layoutParams = ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        LayoutInflater.from(parent.context).inflate(R.layout.mag_rec_card_carousel_view, this, true)
                    },
                    sectionViewUsageTracker = sectionViewUsageTracker,
                    actionHandler = actionHandler
                )
            }
        }
    }

    private val framingHeader = itemView.findViewById<TextView>(R.id.magazine_rec_framing_header)
    private val framingSubheader = itemView.findViewById<TextView>(R.id.magazine_rec_framing_subheader)
    private val carouselList = itemView.findViewById<RecyclerView>(R.id.magazine_carousel_list)

    /**
     * Declared before init, so it already exists when init assigns it to the RecyclerView and when
     * the scroll listener reads positions.
     */
    private val layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
    /**
     * Set only in bind; a scroll settling before the first bind would hit an uninitialized
     * property.
     */
    private lateinit var followDiscoveryItem: MagazinesCardItem

    init {
        val context = itemView.context
        framingHeader.text = context.getString(R.string.topic_rec_card_value_prop_header)
        framingSubheader.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)
        // The snap helper makes each fling settle on a single magazine card.
        androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(carouselList)
        carouselList.apply {
            this.layoutManager = this@MagazineCarouselViewHolder.layoutManager
            val horizontalPadding = itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_24)
            addItemDecoration(SpacingItemDecoration(horizontalPadding))
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Seen items are reported only once scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val max = followDiscoveryItem.getSectionItems().size - 1
                    // Visible positions are clamped into the list. For example, with 5 items and
                    // visible positions 2 to 4, max is 4 and subList(2, 5) reports three items; a
                    // NO_POSITION result of -1 becomes 0.
                    val start = layoutManager.findFirstVisibleItemPosition().coerceIn(0, max)
                    val end = layoutManager.findLastVisibleItemPosition().coerceIn(0, max)
                    val firstVisibleItem = followDiscoveryItem.getSectionItems().subList(start, end + 1).map { it.item.legacyItem }
                    sectionViewUsageTracker.trackItemsSeen(firstVisibleItem, followDiscoveryItem.getFranchiseItem().legacyItem as FeedItem)
                }
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        followDiscoveryItem = packageItem as MagazinesCardItem
        val sectionItems = followDiscoveryItem.getSectionItems()
        // A new adapter is built on each bind from the current section items.
        carouselList.adapter = MagazineCarouselAdapter(section, actionHandler, sectionItems)
        sectionItems.submitSocialItems()
        val franchiseFeedItem = followDiscoveryItem.getFranchiseItem().legacyItem as FeedItem
        // Logs the impression under fixed pagebox type and name strings, together with the
        // franchise item's insert index.
        sectionViewUsageTracker.trackPageboxImpression(section,
            franchiseFeedItem, "pageboxCarousel",
            "recommended_topic_magazines", franchiseFeedItem.itemInsertIndex)
    }

    /**
     * Collects the feed items whose section has a socialId and keys them by that id, so one item
     * per id remains (associateBy keeps the last). It sends them as varargs to fetchCommentary,
     * and the subscription ignores both the result and any error.
     */
    private fun List<SectionItem>.submitSocialItems() {
        FlipboardManager.instance.userService.fetchCommentary(
            *map { it.item.legacyItem as FeedItem }
                .filter { it.section?.socialId != null }
                .associateBy { it.section!!.socialId!! }
                .values.toTypedArray()
        ).subscribe({ }, { })
    }
}
