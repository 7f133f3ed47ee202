package intents

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Reading and writing the app's intent extras, safe against a missing intent or unreadable extras. */
object IntentExtras {

    /** The extra under which every screen receives where the user came from. */
    const val EXTRA_NAV_FROM = "flipboard_nav_from"

    /** The extra that names a section by its remote id. */
    const val EXTRA_SECTION_ID = "extra_section_id"

    /** The extra that names an item (of the intent's section) by its id. */
    const val EXTRA_CURRENT_ITEM = "extra_current_item"

    @JvmStatic
    fun putSection(intent: Intent, section: Section) {
        intent.putExtra(EXTRA_SECTION_ID, section.remoteId)
    }

    @JvmStatic
    fun putItem(intent: Intent, item: FeedItem) {
        intent.putExtra(EXTRA_CURRENT_ITEM, item.id)
    }

    /** The intent's section, looked up among the current user's sections; null when it names none or the user has no such section. */
    @JvmStatic
    fun getSection(intent: Intent?): Section? =
        getString(intent, EXTRA_SECTION_ID)?.let { FlipboardManager.instance.currentUser.findSection(it) }

    /** The intent's item, looked up in the intent's section; null when either is missing. */
    @JvmStatic
    fun getItem(intent: Intent?): FeedItem? =
        getSection(intent)?.findItem(getString(intent, EXTRA_CURRENT_ITEM))

    @JvmStatic
    fun getString(intent: Intent?, name: String): String? =
        try {
            intent?.getStringExtra(name)
        } catch (e: RuntimeException) {
            null
        }

    @JvmStatic
    fun getInt(intent: Intent?, name: String, defaultValue: Int): Int =
        try {
            intent?.getIntExtra(name, defaultValue) ?: defaultValue
        } catch (e: RuntimeException) {
            defaultValue
        }

    @JvmStatic
    fun getNavFrom(intent: Intent?): String? = getString(intent, EXTRA_NAV_FROM)

    @JvmStatic
    fun putNavFrom(intent: Intent, navFrom: String?) {
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
