package ads.reporting

/**
 * What the items around an ad's slot are about, sent with the ad request so the ad network can
 * keep an ad away from unsafe content: the items' brand safety tags, keywords, topics and URLs,
 * the URL of the first of them ([turl]), and whether that first one is clean.
 */
class BrandSafetyTargetingKeys(
    val brandSafetyTags: Collection<String>,
    val keywords: Collection<String>,
    val adjacentTopics: Collection<String>,
    val contentUrls: Collection<String>,
    val turl: String?,
    val isFirstAdjacentItemClean: Boolean?,
)
