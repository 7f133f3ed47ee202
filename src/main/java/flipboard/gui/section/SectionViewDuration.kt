package flipboard.gui.section

/**
 * Time spent in a section in one go (e.g. reading one of its items in a custom tab), under the
 * name the custom tabs use: the same event as [SectionTimeSpentEvent] (the section's remote id
 * and the time in milliseconds).
 */
typealias SectionViewDuration = SectionTimeSpentEvent

/** Takes the time spent in sections to the feeds that show them ([SectionViewUsageTracker.post]). */
class SectionViewDurations {
    /** Reports [duration] to the feed of its section. */
    fun track(duration: SectionViewDuration) {
        SectionViewUsageTracker.post(duration)
    }
}
