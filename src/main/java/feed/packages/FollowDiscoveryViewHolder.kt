/*
 * A feed row that inflates a follow discovery list and fills it on bind with the section and
 * franchise item of a TopicsCardItem.
 */
package feed.packages

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.service.Section

class FollowDiscoveryViewHolder(context: Context, parent: ViewGroup?, maxHeight: Int): PackageItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list, parent, false)) {

    private val maxHeight: Int
    private lateinit var recommendedTopicsItem: TopicsCardItem
    private val discoveryList: FollowDiscoveryListView = itemView as FollowDiscoveryListView
    init {
        this.maxHeight = maxHeight
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        recommendedTopicsItem = packageItem as TopicsCardItem
        // maxHeight is reapplied on every bind before the topics are refreshed; the cast above
        // throws for any other item type.
        discoveryList.maxHeight = maxHeight
        discoveryList.updateTopics(section, recommendedTopicsItem.getFranchiseItem())
    }
}
