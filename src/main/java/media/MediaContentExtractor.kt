package media

import ads.reporting.BrandSafetyTargetingKeys
import flipboard.model.FeedItem

/**
 * The targeting an ad request before a video carries about the video itself: its brand-safety tags,
 * keywords and adjacent topics and its address, as the feed's ad requests carry them about the items
 * around the ad. None in the briefing edition, which uses no brand safety.
 */
object MediaContentExtractor {

    @JvmStatic
    fun extract(item: FeedItem, isBriefing: Boolean): BrandSafetyTargetingKeys? {
        if (isBriefing) return null
        val tags = item.brandSafetyTags
        return BrandSafetyTargetingKeys(
            brandSafetyTags = tags,
            keywords = item.brandSafetyKeywords,
            adjacentTopics = item.brandSafetyAdjacentTopics,
            contentUrls = listOfNotNull(item.sourceURL),
            turl = item.sourceURL,
            // Known only for a tagged item: clean when it carries "b:clean".
            isFirstAdjacentItemClean = if (tags.isEmpty()) null else "b:clean" in tags,
        )
    }
}
