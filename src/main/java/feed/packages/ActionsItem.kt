package feed.packages

import feed.packages.PackageAdapter.Item.ViewType

/**
 * isEdition makes EndOfFeedHolder show the edition footer text.
 */
class ActionsItem(val isEdition: Boolean = false) : PackageItem(ViewType.FEED_ACTIONS, isFullBleed = false, isAnimated = true, hasStableId = false)
