package flipboard.activities

import flipboard.model.FeedItem

/**
 * Base of a screen that shows one section's feed on its own (local TV): the items it shows stand
 * for the screen in usage events, and its action bar may show a back arrow.
 */
abstract class SectionBaseActivity : FlipboardActivity() {
    /** The items the section shows now; null before they have loaded. */
    abstract fun getFeedItems(): List<FeedItem>?

    override fun getItemsForUsage(): List<FeedItem>? = getFeedItems()

    /** Shows or hides the back arrow of the screen's action bar. */
    fun setShowBackButton(show: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
    }
}
