package intents

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.Section
import navigation.ActivityRepository

/** Reading and writing the app's intent extras, safe against a missing intent or unreadable extras. */
object IntentExtras {

    /** The extra under which every screen receives where the user came from. */
    const val EXTRA_NAV_FROM = "flipboard_nav_from"

    /** The extra that names a section by its remote id. */
    const val EXTRA_SECTION_ID = "extra_section_id"

    /** The extra that names an item (of the intent's section) by its id. */
    const val EXTRA_CURRENT_ITEM = "extra_current_item"

    /** Hands [section] to the screen the intent opens: by its remote id, the object kept by [ActivityRepository] (so a section the user does not follow reaches it too). */
    @JvmStatic
    fun putSection(intent: Intent, section: Section) {
        ActivityRepository.putSection(intent, section)
    }

    /** Hands [item] to the screen the intent opens (its id, the object kept by [ActivityRepository]). */
    @JvmStatic
    fun putItem(intent: Intent, item: FeedItem) {
        intent.putExtra(EXTRA_CURRENT_ITEM, item.id)
        ActivityRepository.putItem(intent, item)
    }

    /** The intent's section: the current user's of that id, else the one handed over; null when it names none. */
    @JvmStatic
    fun getSection(intent: Intent?): Section? =
        intent?.let { ActivityRepository.getSection(it) }

    /** The intent's item: the one handed over, else the one of that id in the intent's section; null when either is missing. */
    @JvmStatic
    fun getItem(intent: Intent?): FeedItem? =
        intent?.let { ActivityRepository.getItem(it) } ?: getSection(intent)?.findItem(getString(intent, EXTRA_CURRENT_ITEM))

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
