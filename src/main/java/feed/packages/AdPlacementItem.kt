package feed.packages

/**
 * A feed entry with content an ad may be placed after: its items give the next ad's brand-safety
 * data (tags, keywords, adjacent topics) and source URLs.
 */
interface AdPlacementItem : BrandSafetyAware
