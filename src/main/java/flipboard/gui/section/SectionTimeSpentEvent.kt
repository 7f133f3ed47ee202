package flipboard.gui.section

/**
 * Time the user spent on a screen opened from the section [remoteId] (e.g. reading one of its
 * items), [timeSpent] in milliseconds; the section's feed adds it to its own time.
 */
class SectionTimeSpentEvent(val remoteId: String, val timeSpent: Long)
