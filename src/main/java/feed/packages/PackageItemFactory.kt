/*
 * Chooses the PackageItem that renders one feed item, or returns null. One level of ItemWrapper is
 * unwrapped, then cases are tried in a fixed order: group responses, cover items, top-level items
 * with a status, topics, status items, images, media, then articles, basic items and galleries.
 * The first match wins, so moving a check changes which item type a block gets. Group results and
 * cover results depend on the user's followed sections and on the section kind and feed config.
 * Blocks of any other type are logged as a non-fatal error and give null.
 */
package feed.packages

import ads.CrashReporter
import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.BasicItem
import com.flipboard.data.models.CoverItem
import com.flipboard.data.models.FeedElementResponse
import com.flipboard.data.models.GalleryItem
import com.flipboard.data.models.ImageItem as ImageItemModel
import com.flipboard.data.models.ItemWrapper
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.StatusFeedItem
import com.flipboard.data.models.TopicItem
import com.flipboard.data.models.ValidItem
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section

object PackageItemFactory {
    fun create(
        size: ValidItem.ItemSize,
        validItem: ValidItem<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        width: Int,
        height: Int,
        groupItem: FeedElementResponse<FeedItem>?,
        sectionNumber: Int?,
        shouldSuppressMagazineSectionCoverImage: Boolean
    ): PackageItem? {
        // Only one level is unwrapped; a wrapper inside a wrapper stays wrapped.
        val block: ValidItem<FeedItem> = if (validItem is ItemWrapper<FeedItem>) {
            validItem.wrappedItem
        } else {
            validItem
        }

        // A block is a child whenever a group item is passed in.
        val isChild = groupItem != null
        val status = block.status

        // we have a group wrapper
        if (block is FeedElementResponse<FeedItem> && block.isGroup) {
            // Keeps only topic entries whose section the current user does not follow; all other
            // entry types are dropped.
            val groupItems: List<SectionItem> = block.items
                .filterIsInstance<TopicItem<FeedItem>>()
                .filter { topicItem ->
                    // filter out followed topics
                    val remoteId = topicItem.sectionLink.remoteId
                    val section =
                        FlipboardManager.instance.getCurrentUser().findSection(remoteId)
                    !(section != null && section.isFollowed)
                }.map {
                    SectionItem(it, false)
                }

            // A group with nothing left after filtering, or with an unknown group type, yields
            // null.
            if (groupItems.isNotEmpty()) {
                return when (block.groupType) {
                    "recommendedTopics" -> TopicsCardItem(block, groupItems)
                    "recommendedMagazines" -> MagazinesCardItem(block, groupItems)
                    else -> null
                }
            }

            return null
        }

        // we have a section cover
        if (block is CoverItem<FeedItem>) {
            // A section that uses section covers takes precedence over the aggregator and NGL
            // cases.
            if (section.usesSectionCover()) {
                return SectionCoverPackageItem(block)
            } else if (section.isAggregator() || nglFeedConfig != null) {
                // True only for an aggregator section when following is not disabled for the user.
                val isAggregatorAndFollowing =
                    section.isAggregator() &&
                        !FlipboardManager.instance.getCurrentUser().isFollowingDisabled()

                // A top-level feed gets the full header, with brackets hidden only when an NGL
                // config asks for it; a feed with a parent gets the condensed header.
                return if (parentSection == null) {
                    FeedHeaderItem(
                        block,
                        isAggregatorAndFollowing,
                        nglFeedConfig != null && nglFeedConfig.hideHeaderBrackets
                    )
                } else {
                    CondensedFeedHeaderItem(block, isAggregatorAndFollowing)
                }
            } else {
                // Every other section's cover is treated as a magazine cover.
                return MagazineCoverPackageItem(block, shouldSuppressMagazineSectionCoverImage)
            }
        }

        // For a top-level block a status wins over the block's own type; child blocks skip this
        // and fall through to the type checks.
        if (!isChild && status != null) {
            return StatusItem(status, block, size, sectionNumber, isChild)
        }
        if (block is TopicItem<FeedItem>) {
            // A storyboard topic becomes a storyboard item only at sizes other than Small and
            // Medium; at those two sizes, or if not a storyboard, it is a plain section item.
            return if (!block.isStoryboard || size == ValidItem.ItemSize.Small || size == ValidItem.ItemSize.Medium) {
                SectionItem(block, isChild)
            } else {
                StoryboardPackageItem(block, isChild)
            }
        }
        if (block is StatusFeedItem<FeedItem>) {
            // The block's own list identifier is preferred; the group's is used only when the
            // block has none.
            val listIdentifier: Any? =
                if (block.listIdentifier != null) block.listIdentifier else groupItem?.groupListIdentifier
            // Only the exact identifier "intro" makes an intro item; null or any other value gives
            // a status item.
            return if (listIdentifier == "intro") {
                ItemIntroItem(block)
            } else {
                StatusItem(block, null, size, sectionNumber, isChild)
            }
        }
        if (block is ImageItemModel<FeedItem>) {
            return ImageItem(block, size, isChild, width, height)
        }
        if (block is MediaItem<FeedItem>) {
            return VideoPackageItem(block, size, isChild)
        }
        // ImageItemModel and MediaItem are checked earlier, so only the remaining types fall through
        // to GenericItem.
        if (block is ArticleItem<*> || block is BasicItem<*> || block is GalleryItem<*>) {
            return GenericItem(block, size, sectionNumber, isChild, width, height)
        }

        // The error is logged, not thrown, so an unknown block only drops out of the feed.
        val error = IllegalArgumentException(
            "Couldn't create package item for item of type " + block.javaClass
        )
        CrashReporter.logNonFatal(error)
        return null
    }
}
