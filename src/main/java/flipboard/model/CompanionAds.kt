package flipboard.model

import flipboard.json.ImageLoader

/**
 * Container class to help us determine where in the magazine carousel to show the companion ads.
 */
class CompanionAds(val companion_ad: Ad?) : ImageLoader() {
    companion object {
        /**
         * Negative values are markers, not positions, and the getter returns them unchanged; a
         * stored 3 reads as 2.
         */
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }

    // Positive values are stored one-based
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        private set

    /**
     * INDEX_LAST_CAROUSEL_ITEM is not treated as outside the carousel.
     */
    fun isOutsideCarousel(): Boolean = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM
}
