package flipboard.util

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Completable
import pb.b_2

/**
 * Checks the items of the pages next to an ad against what the ad must not be shown beside
 * ([BrandSafetyKeys]).
 */
object BrandSafetyChecker {

    /** Why a check failed: [item] is not brand safe for [ad]. */
    class UnsafeItemException(val item: FeedItem, val ad: Ad) :
        IllegalStateException("Item ${item.id} is not brand safe for ad ${ad.ad_id}")

    /**
     * Completes when every one of [items] (and the items of a group among them) is brand safe for
     * [ad] under [keys]; fails with [UnsafeItemException] on the first that is not. Runs when
     * subscribed.
     */
    @JvmStatic
    fun check(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): b_2 = b_2.wrap(Completable.fromAction {
        items.asSequence()
            .flatMap { item -> sequenceOf(item) + (item.items?.asSequence() ?: emptySequence()) }
            .firstOrNull { !isBrandSafe(it, keys) }
            ?.let { throw UnsafeItemException(it, ad) }
    })

    /** [item]'s source is none of [keys]' domains and its title and excerpt hold none of its words. */
    @JvmStatic
    fun isBrandSafe(item: FeedItem, keys: BrandSafetyKeys): Boolean {
        val domain = item.sourceDomain
        if (domain != null && keys.domains?.any { domain.equals(it, ignoreCase = true) || domain.endsWith(".$it", ignoreCase = true) } == true) {
            return false
        }
        val text = listOfNotNull(item.strippedTitle, item.strippedExcerptText).joinToString(" ")
        return keys.keywords?.none { it.isNotBlank() && text.contains(it, ignoreCase = true) } ?: true
    }
}
