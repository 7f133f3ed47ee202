package flipboard.model

import flipboard.util.EventBus

/** A section's title as it now is, e.g. after a followed section was renamed. */
class SectionTitleChange(val remoteid: String, val title: String?)

/**
 * Section title changes, for the views that show section titles (the home carousel's title bar):
 * whoever learns a section's new title posts it here.
 */
val sectionTitleBus = EventBus<SectionTitleChange>()
