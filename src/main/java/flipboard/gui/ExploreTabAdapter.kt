/*
 * Builds one page per config group for a RecyclerView: the "tv" group becomes a HomeView presenter
 * page, and every other kept group becomes a list backed by a ContentDrawerListAdapter.
 * updateGroups replaces the groups list and calls notifyDataSetChanged, and the binding step reads
 * that list by position. buildDrawerItems sorts each group's sections by subhead and passes
 * sections that have bricks to layoutBricks, which merges them into multi-column rows. Spotlight
 * folders get no page of their own; their carousels are gathered into a list that the "new" branch
 * then reuses as its own item list.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.tvhome.HomeView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import util.RxUtils

class ExploreTabAdapter(private val activity: FlipboardActivity) :
    RecyclerView.Adapter<ExploreTabViewHolder>() {

    /**
     * Replaced as a whole by updateGroups, and adapter positions index straight into it.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    /**
     * A linear scan that returns the first matching position, or -1 when no group has that id,
     * which includes the case where the list is empty.
     */
    fun indexOfGroup(groupId: String): Int {
        groups.forEachIndexed { index, item ->
            if (item.groupId == groupId) return index
        }
        return -1
    }

    /**
     * Throws for a position outside groups, so callers must pass a valid adapter position.
     */
    fun getGroupTitle(position: Int): String = groups[position].title
    fun isEmpty(): Boolean = groups.isEmpty()

    fun updateGroups(configContentGuideSections: List<ConfigFolder>) {
        // Spotlight carousels are placed at the top of the "new" group's list
        val exploreSpotlightItems = ArrayList<ContentDrawerListItem>()
        // mapNotNull drops each folder whose branch gives null. The group-id checks run before the
        // hasItems check, so a "new" folder is kept even if it would fail that check.
        groups = configContentGuideSections.mapNotNull { configFolder ->
            when {
                // Only sections that have a brick go into the carousel, and an empty result adds
                // nothing. Because of add(0, ...), a later spotlight folder's carousel is placed
                // ahead of an earlier one's.
                configFolder.isGroup("exploreSpotlight") -> {
                    configFolder.sections
                        ?.filter { it.brick != null }
                        ?.takeIf { it.isNotEmpty() }
                        ?.let {
                            val carouselCard = CarouselCard()
                            carouselCard.sections = it
                            exploreSpotlightItems.add(0, carouselCard)
                        }
                    null
                }
                configFolder.isGroup("new") -> {
                    // This is the same list, not a copy, so the carousels come first, then the
                    // guide-switcher header, then the built items.
                    val drawerListItems = exploreSpotlightItems
                    drawerListItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                    drawerListItems.addAll(buildDrawerItems(configFolder.sections))
                    ExploreViewItem(configFolder.title, configFolder.groupid, drawerListItems)
                }
                configFolder.isGroup("simplifiedui") -> {
                    null
                }
                !RxUtils.hasItems(configFolder.sections) -> {
                    null
                }
                else -> {
                    // A null or empty title is shown as "...".
                    ExploreViewItem(
                        configFolder.title.takeIf { !it.isNullOrEmpty() } ?: "...",
                        configFolder.groupid,
                        buildDrawerItems(configFolder.sections)
                    )
                }
            }
        }

        // The whole data set is replaced, so every page is rebound.
        notifyDataSetChanged()
    }

    /**
     * Items come out in this order: first the merged brick rows, then, for each subhead in the
     * order it first appears, an optional header followed by that subhead's sections.
     */
    private fun buildDrawerItems(sections: List<ConfigSection>): MutableList<ContentDrawerListItem> {
        val adapterItems = mutableListOf<ContentDrawerListItem>()

        // Group content by headers
        val headeredContent = sections.groupByTo(LinkedHashMap<String?, MutableList<ConfigSection>>()) { section ->
            if (section.brick != null) "" else section.subhead
        }

        // Removing the "" entry keeps brick sections out of the loop below. A section with no
        // brick and an empty subhead also lands here, and the filter drops it.
        headeredContent.remove("")?.filter {
            it.brick != null
        }?.takeIf {
            it.isNotEmpty()
        }?.let {
            adapterItems.addAll(layoutBricks(it.toMutableList()))
        }

        headeredContent.forEach { (key, value) ->
            val sectionItems = value.filter {
                // Sections without a remoteid are skipped, and a subhead whose sections all lack
                // one gets no header.
                it.remoteid != null
            }

            if (sectionItems.isNotEmpty()) {
                // The null-keyed group is listed without a header.
                if (!key.isNullOrEmpty()) {
                    adapterItems.add(ContentDrawerListItemHeader(key.uppercase(), null))
                }

                adapterItems.addAll(sectionItems)
            }
        }
        return adapterItems
    }

    override fun getItemViewType(position: Int): Int {
        // The "tv" group is shown with the presenter view, all others as a list
        return if (groups[position].groupId == "tv") {
            1
        } else {
            2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreTabViewHolder {
        // View type 1 comes only from the "tv" group; that HomeView is built with the activity and
        // is not inflated into parent.
        val viewHolder = if (viewType == 1) {
            val homeTVView = HomeView(activity, false)
            ExploreTabViewHolder.PresenterViewHolder(homeTVView)
        } else {
            val exploreListView = LayoutInflater.from(activity)
                .inflate(R.layout.fragment_discovery_explore_tab_list_view, parent, false)
            ExploreTabViewHolder.ListViewHolder(exploreListView)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun onBindViewHolder(holder: ExploreTabViewHolder, position: Int) {
        // On every bind, presenter pages are re-entered with null arguments, and list pages get a
        // new ContentDrawerListAdapter that uses the group id as navFrom.
        if (holder is ExploreTabViewHolder.PresenterViewHolder) {
            holder.presenter.onEnter(null, null)
        } else if (holder is ExploreTabViewHolder.ListViewHolder) {
            val items = groups[position].itemList
            val drawerAdapter = ContentDrawerListAdapter(
                activity = activity,
                items = items,
                navFrom = groups[position].groupId,
                isFromTOCSelected = true
            )
            holder.listView.adapter = drawerAdapter
        }
    }

    companion object {
        // Merges following sections with bricks of the same row size into one row
        private fun <T : ContentDrawerListItem> layoutBricks(items: MutableList<T>): MutableList<T> {
            val itemsToRemove = mutableListOf<ContentDrawerListItem>()
            var lastSubheader: String? = null

            // Moved one extra step for each absorbed neighbour, so absorbed items are never
            // visited.
            var index = 0
            while (index < items.size) {
                val item: ContentDrawerListItem = items[index]
                val nextItem: ContentDrawerListItem? =
                    if (index + 1 < items.size) items[index + 1] else null
                // item type 4: section
                if (item.itemType == 4) {
                    val section = item as ConfigSection
                    section.brick?.let { brick ->
                        when (brick.perRow) {
                            2 -> {
                                val dualBrick = DualBrick()
                                dualBrick.brick = section.brick

                                // Only the next item is checked, so a lone perRow-2 brick still
                                // becomes a DualBrick with no child.
                                if (nextItem != null && nextItem.itemType == 4) {
                                    val nextSection = nextItem as ConfigSection
                                    nextSection.brick?.takeIf { it.perRow == 2 }?.let {
                                        dualBrick.childBrick = it
                                        // The absorbed brick keeps a reference to its own section,
                                        // because that section is about to be removed.
                                        it.section = nextSection
                                        itemsToRemove.add(nextItem)
                                        index++
                                    }
                                }

                                section.brick = dualBrick
                            }

                            3 -> {
                                val tripleBrick = TripleBrick()
                                tripleBrick.brick = section.brick

                                if (nextItem != null && nextItem.itemType == 4) {
                                    val nextSection = nextItem as ConfigSection
                                    nextSection.brick?.takeIf { it.perRow == 3 }?.let {
                                        tripleBrick.secondColumn = it
                                        it.section = nextSection
                                        itemsToRemove.add(nextItem)
                                        index++
                                    }
                                }

                                // Read again after index may have moved. If the second column was
                                // not absorbed, this is the same next item, which fails the check
                                // again, so a third column is filled only when a second one was.
                                val thirdItem: ContentDrawerListItem? =
                                    if (index + 1 < items.size) items[index + 1] else null
                                if (thirdItem != null && thirdItem.itemType == 4) {
                                    val thirdSection = thirdItem as ConfigSection
                                    thirdSection.brick?.takeIf { it.perRow == 3 }?.let {
                                        tripleBrick.thirdColumn = it
                                        it.section = thirdSection
                                        itemsToRemove.add(thirdItem)
                                        index++
                                    }
                                }

                                section.brick = tripleBrick
                            }
                        }
                    }

                    // Among the sections the walk visits, a subhead that repeats the previous one
                    // is cleared, so "A", "A", "B" becomes "A", null, "B".
                    section.subhead.let { subhead ->
                        if (lastSubheader != null && lastSubheader == subhead) {
                            section.subhead = null
                        } else {
                            lastSubheader = subhead
                        }
                    }
                }

                // item type 3: item with children
                if (item.itemType == 3) {
                    // The result is ignored because layoutBricks edits the list in place.
                    item.children?.let { layoutBricks(it) }
                }
                index++
            }
            items.removeAll(itemsToRemove)
            return items
        }
    }
}
