/*
 * Models the end-of-feed actions row; isEdition switches its footer to edition wording.
 */
package feed.packages

class ActionsItem(val isEdition: Boolean = false) : PackageItem(ViewType.FEED_ACTIONS, false, true, false)
