package feed.packages

/**
 * A feed entry an ad may follow. [isBrandSafetyOk] is set on the entries whose content was checked
 * for a brand-safe ad; a brand-safe ad is placed only after such an entry.
 */
interface BrandSafetyAware {
    var isBrandSafetyOk: Boolean
}
