package navigation

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Hands a section and an item to the screen an intent opens: the intent carries their ids, and the
 * objects themselves are kept here (the most recent few) so that a section the user does not
 * follow, or an item not in its section's list, still reaches the next screen.
 */
object ActivityRepository {
    private const val EXTRA_SECTION_ID = "extra_section_id"
    private const val EXTRA_ITEM_ID = "extra_item_id"
    private const val MAX_KEPT = 20

    private val sections = object : LinkedHashMap<String, Section>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Section>?) = size > MAX_KEPT
    }
    private val items = object : LinkedHashMap<String, FeedItem>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FeedItem>?) = size > MAX_KEPT
    }

    /** The app (its manager) the kept objects belong to: a new one starts with none. */
    private var owner: FlipboardManager? = null

    private fun kept(): ActivityRepository {
        val manager = FlipboardManager.instanceOrNull
        if (manager !== owner) {
            sections.clear()
            items.clear()
            owner = manager
        }
        return this
    }

    /** A null section puts nothing in the intent. */
    fun putSection(intent: Intent, section: Section?) {
        if (section == null) return
        synchronized(this) { kept().sections[section.remoteId] = section }
        intent.putExtra(EXTRA_SECTION_ID, section.remoteId)
    }

    /** An item without an id, or a null one, puts nothing in the intent. */
    fun putItem(intent: Intent, item: FeedItem?) {
        val id = item?.id ?: return
        synchronized(this) { kept().items[id] = item }
        intent.putExtra(EXTRA_ITEM_ID, id)
    }

    /** The section the intent names: the user's own, else the one handed over; null when none. */
    fun getSection(intent: Intent): Section? {
        val id = intent.getStringExtra(EXTRA_SECTION_ID) ?: return null
        return FlipboardManager.instance.currentUser.findSection(id) ?: synchronized(this) { kept().sections[id] }
    }

    /** The item the intent names: the one handed over, else its section's; null when none. */
    fun getItem(intent: Intent): FeedItem? {
        val id = intent.getStringExtra(EXTRA_ITEM_ID) ?: return null
        return synchronized(this) { kept().items[id] } ?: getSection(intent)?.findItem(id)
    }
}
