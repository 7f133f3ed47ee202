/*
 * Turns the configured content groups into a flat list of home rows and builds the holder for each
 * row type. setContents rebuilds the list. A group with a remote id becomes a header plus a video
 * carousel taken from the matching refreshed section. A group with a subhead becomes a header plus
 * grid rows of premium guide sections. getItemViewType reports each row's ViewType ordinal and
 * onCreateViewHolder maps that ordinal back, so both must follow the same enum.
 */
package app.tvhome

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.tvhome.HomeView.HomeEventListener
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.toVideoItem
import flipboard.service.AppSettings
import flipboard.service.Section

class HomeAdapter(private val context: Context, private val eventHandler: HomeEventListener) :
    RecyclerView.Adapter<HomeViewHolder>() {

        /**
         * Rows in display order. Only setContents changes this list, and the view type and bind
         * calls index into it by adapter position.
         */
        private val items = ArrayList<HomeItem>()

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // The int is the ordinal from getItemViewType. A new enum entry needs its own branch here
        // because the when is exhaustive.
        return when (ViewType.entries[viewType]) {
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            ViewType.ITEM_CAROUSEL_LARGE -> ItemCarouselViewHolder(parent, eventHandler, ViewType.ITEM_CAROUSEL_LARGE)
            ViewType.ITEM_CAROUSEL_SMALL -> ItemCarouselViewHolder(parent, eventHandler, ViewType.ITEM_CAROUSEL_SMALL)
            ViewType.SECTION_GRID_ROW -> SectionGridRowViewHolder(parent, eventHandler)
            ViewType.PUBLISHER_GRID_ROW -> PublisherGridRowViewHolder(parent, eventHandler)
            ViewType.SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
        }
    }

    fun setContents(
        contents: List<FlipboardTvContentGroup>,
        feedSections: List<Section>,
        premiumContentGuideSections: List<ConfigSection>?
    ) {
        items.clear()

        // Keep track of items we've added in order to prevent adding duplicates
        val itemSourceUrlSet = mutableSetOf<String>()
        // A group adds no rows at all if its section is missing, if all its videos are filtered
        // out, or if it is a subhead group with no premium guide sections or no matching ones.
        contents.forEachIndexed { index, group ->
            when {
                group.remoteId != null -> {
                    val sectionId = group.remoteId
                    val section =
                        feedSections.firstOrNull { it.matchesRemoteId(sectionId) } ?: return@forEachIndexed
                    // Don't include feed items we've included previously
                    val videos = section.items
                        .asSequence()
                        .filter { it.isPlayableVideo(itemSourceUrlSet) }
                        .map { it.toVideoItem(false) }
                        .take(AppSettings.get().flipboardTVMaxItemsToShow)
                        .toList()
                    // Source URLs are recorded only after the take, so a video cut by the limit
                    // can still appear under a later group.
                    if (videos.isNotEmpty()) {
                        itemSourceUrlSet.addAll(videos.mapNotNull { it.legacyItem.sourceURL })
                        val title = section.title ?: context.getString(R.string.placeholder_title)
                        items.add(GroupHeaderItem(
                            title,
                            ValidSectionLink(section.remoteId, title = title)
                        ))
                        items.add(
                            SectionCarouselItem(
                                videos,
                                section.remoteId,
                                if (index == 0) {
                                    ViewType.ITEM_CAROUSEL_LARGE
                                } else {
                                    ViewType.ITEM_CAROUSEL_SMALL
                                }
                            )
                        )
                    }
                }

                group.subhead != null -> {
                    if (premiumContentGuideSections == null) {
                        return@forEachIndexed
                    }
                    val sections = premiumContentGuideSections.filter {
                        it.isInSubheadGroup(group.subhead)
                    }
                    if (sections.isEmpty()) {
                        return@forEachIndexed
                    }
                    // Subheads matching neither branch add nothing. chunked calls the row builder
                    // once per slice, so seven sections give rows of three, three and one, or,
                    // with size four, rows of four and three.
                    when (group.subhead) {
                        "" -> {
                            items.add(GroupHeaderItem(context.getString(R.string.flipboard_tv_group_categories)))
                            sections.chunked(3, this::buildSectionRow)
                        }

                        "Publishers" -> {
                            items.add(GroupHeaderItem(context.getString(R.string.flipboard_tv_group_publishers)))
                            sections.chunked(4, this::buildPublisherRow)
                        }
                    }
                }
            }
        }

        // A full refresh is needed because the whole list was replaced rather than edited.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }

    /**
     * Sections whose remoteid is not a non-blank String are dropped, so a publisher row can hold
     * fewer links than its slice, or none.
     */
    private fun buildPublisherRow(rowPublishers: List<ConfigSection>) {
        val sectionLinks = rowPublishers
            .mapNotNull { section ->
                (section.remoteid as? String)?.takeIf { it.isNotBlank() }?.let { remoteId ->
                    ValidSectionLink(
                        remoteId = remoteId,
                        title = section.title
                            ?: context.getString(R.string.placeholder_title),
                        image = ValidImage.create(mediumURL = section.imageURL)
                    )
                }
            }
        items.add(PublisherRowItem(sectionLinks))
    }

    /**
     * Unlike the publisher row, every section is kept here, and a missing brick image gives a link
     * without an image.
     */
    private fun buildSectionRow(rowSections: List<ConfigSection>) {
        val sectionLinks = rowSections.map { section ->
            ValidSectionLink(
                remoteId = section.remoteid.toString(),
                title = section.title,
                image = section.brick?.imageURL?.let {
                    ValidImage.create(mediumURL = it)
                }
            )
        }
        items.add(SectionGridItem(sectionLinks))
    }

    /**
     * A video passes only if it is not from youtube.com and its source URL was not already shown
     * under an earlier group.
     */
    private fun FeedItem.isPlayableVideo(addedItemSourceUrls: Set<String>) = isVideo
            && !addedItemSourceUrls.contains(sourceURL)
            && sourceDomain != "youtube.com"

    companion object {
        enum class ViewType {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            SECTION_GRID_ROW,
            PUBLISHER_GRID_ROW,
            SECTION_ROW
        }
    }

}
