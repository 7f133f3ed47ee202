/*
 * Filters a sequence of feed items for ad pagination in one lazy pass. An item must belong to, and
 * be a member of, the last REGULAR preceding group; a group item passes only if every child is a
 * member, and one with null children fails. An item carrying brand safety keys becomes the current
 * keyed ad, while every other item joins a list shared across the chain. Sequence stages run per
 * element, so this state is updated for an item before canPaginate judges it.
 */
package ads

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.util.FeedItemUtil

/**
 * Keeps items that belong to the last regular preceding group, and drops items that are not
 * brand safe relative to the brand-safety-keyed ads seen so far.
 */
fun Sequence<FeedItem>.paginate(precedingGroups: List<Group>): Sequence<FeedItem> {
    val lastGroup = precedingGroups.lastOrNull { it.pageType == Group.LoadState.REGULAR }
    val itemsSoFar = mutableListOf<FeedItem>()
    var itemWithBrandSafeAd : FeedItem? = null

    return this.filter { matchesGroup(lastGroup, it) }
            .filter { matchesGroupOrItems(lastGroup, it) }
            .onEach {
                if (it.adHolder?.brandSafetyKeys != null) {
                    itemWithBrandSafeAd = it
                } else {
                    itemsSoFar += it
                }
            }
            .filter { canPaginate(itemsSoFar, itemWithBrandSafeAd, it) }
}

private fun matchesGroup(lastGroup: Group?, it: FeedItem) = FeedItemUtil.isInGroup(it, lastGroup)

private fun matchesGroupOrItems(lastGroup: Group?, item: FeedItem): Boolean {
    return if (!item.isGroup) {
        FeedItemUtil.isGroupMember(item, lastGroup)
    } else {
        val items = item.items ?: return false
        items.all { FeedItemUtil.isGroupMember(it, lastGroup) }
    }
}

/**
 * A keyed ad passes only if every earlier unkeyed item is brand safe for it. An unkeyed item
 * passes unless a keyed ad with a flint ad has been seen and the item is unsafe for that ad.
 */
private fun canPaginate(itemsSoFar: List<FeedItem>, itemWithBrandSafeAd: FeedItem?, item: FeedItem): Boolean {
    val holder = item.adHolder
    val adKey = holder?.brandSafetyKeys
    if (holder != null && adKey != null) {
        return itemsSoFar.all { FeedItemUtil.isBrandSafe(it, holder.ad, adKey) }
    }

    val brandSafeKey = itemWithBrandSafeAd?.adHolder?.brandSafetyKeys
    val brandSafeAd = itemWithBrandSafeAd?.flintAd

    if (brandSafeAd != null && brandSafeKey != null && !FeedItemUtil.isBrandSafe(item, brandSafeAd, brandSafeKey)) {
        return false
    }

    return true
}
