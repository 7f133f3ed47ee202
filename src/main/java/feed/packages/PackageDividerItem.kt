package feed.packages

/**
 * Marker [PackageItem] for a layout divider. [isBrandSafetyOk] defaults to `false`.
 */
class PackageDividerItem(
    override var isBrandSafetyOk: Boolean = false,
) : PackageItem(ViewType.DIVIDER, false, false, false), BrandSafetyAware
