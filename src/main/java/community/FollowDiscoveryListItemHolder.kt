/*
 * Adapts the follow-discovery topic list to the status-item contract: bind stores the section,
 * converts the feed item and hands it to the inflated list view. When the item becomes active, it
 * reports a pagebox impression to the optional usage tracker and stamps the section's last-shown
 * time for follow discovery. It never claims a top offset and is never selectable.
 */
package community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.flipboard.data.models.FeedElementResponse
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import listeners.AdSessionListener

class FollowDiscoveryListItemHolder(context: Context, parent: ViewGroup?) : StatusItemViewContract, AdSessionListener {
    private var feedElement: FeedElementResponse<FeedItem>? = null
    private var listener: SectionViewUsageTracker? = null
    /**
     * This is set only in bind. setActive reads it only when an item exists, and an item can only
     * exist after bind has run.
     */
    private lateinit var section: Section
    private val listView: FollowDiscoveryListView = LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView

    fun setListener(listener: SectionViewUsageTracker?) {
        this.listener = listener
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        val item = getItem()
        if (item != null && active) {
            listener?.trackPageboxImpression(section, item, "pageboxList", "recommended_topics", item.itemInsertIndex)
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        // The requested state is returned unchanged, and an inactive call does nothing else.
        return active
    }

    override fun getItem(): FeedItem? {
        return feedElement?.legacyItem
    }

    override fun getView(): View {
        return listView
    }

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        // The cast throws if toValidItem returns null or any type other than FeedElementResponse.
        feedElement = feedItem.toValidItem() as FeedElementResponse<FeedItem>
        feedElement?.let { listView.updateTopics(section, it) }
    }

    override fun isSelectable(): Boolean {
        return false
    }
}
