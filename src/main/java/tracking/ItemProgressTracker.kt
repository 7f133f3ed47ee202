package tracking

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * How far the user got in items with progress (reading, watching, listening), per section and
 * item, for this run of the app: 0 to 100 (percent).
 */
object ItemProgressTracker {
    private val progress = HashMap<String, Int>()

    private fun key(section: Section, item: FeedItem) = "${section.remoteId}\u0000${item.id}"

    /** Stores [percent] (kept within 0..100) as [item]'s progress in [section]. */
    @JvmStatic
    fun setProgress(section: Section, item: FeedItem, percent: Int) {
        synchronized(progress) { progress[key(section, item)] = percent.coerceIn(0, 100) }
    }

    /** [item]'s progress in [section], 0 when none was stored. */
    @JvmStatic
    fun getProgress(section: Section, item: FeedItem): Int = synchronized(progress) { progress[key(section, item)] ?: 0 }
}
