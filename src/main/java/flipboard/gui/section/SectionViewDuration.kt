package flipboard.gui.section

/** Time spent in a section ([sectionId]) in one go, e.g. reading one of its items in a custom tab. */
data class SectionViewDuration(val sectionId: String, val durationMillis: Long)

/** The time spent in each section during this run of the app, added up per section. */
class SectionViewDurations {
    private val totals = HashMap<String, Long>()

    /** Adds [duration] to its section's total. */
    fun track(duration: SectionViewDuration) {
        synchronized(totals) {
            totals[duration.sectionId] = (totals[duration.sectionId] ?: 0L) + duration.durationMillis
        }
    }

    /** The time spent in [sectionId] so far, in milliseconds. */
    fun totalMillis(sectionId: String): Long = synchronized(totals) { totals[sectionId] ?: 0L }
}
