package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem

/**
 * Which feed items may go on the page that follows a page ([Group]) of a flipped section, as the
 * brand safety of the ads on that page allows (ads.paginate lays pages out with these).
 */
object FeedItemUtil {

    /**
     * [item] may follow [group]: it is brand safe for every ad with brand safety keys on the
     * group's page (the ad's own item aside). Any item may follow no page, or a page without such ads.
     */
    fun isInGroup(item: FeedItem, group: Group?): Boolean {
        group ?: return true
        return group.items.all { onPage ->
            val holder = onPage.adHolder
            val keys = holder?.brandSafetyKeys
            onPage === item || holder == null || keys == null || isBrandSafe(item, holder.ad, keys)
        }
    }

    /**
     * [item], as a member of its franchise, may follow [group]: its franchise (the group item it
     * belongs to, when it has one) may follow the group's page as well.
     */
    fun isGroupMember(item: FeedItem, group: Group?): Boolean {
        val franchise = item.parentGroup ?: return true
        return isInGroup(franchise, group)
    }

    /**
     * [item] may be shown beside [ad], whose brand safety service answered [keys]: it is the ad's
     * own item, or its source and text hold none of the keys.
     */
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean =
        item.flintAd === ad || BrandSafetyChecker.isBrandSafe(item, keys)
}
