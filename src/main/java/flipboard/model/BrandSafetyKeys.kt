package flipboard.model

/**
 * What an ad must not be shown beside, as the ad's brand safety service answers: words (matched in
 * an item's title and excerpt, ignoring case) and source domains.
 */
class BrandSafetyKeys {
    var keywords: List<String>? = null
    var domains: List<String>? = null
}
