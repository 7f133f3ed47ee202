package flipboard.gui.section

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import flipboard.service.Section

/**
 * Tracks how a section feed is viewed for the usage log: kept per section by the screens that
 * show it ([ads.SectionStore.sectionViews]).
 */
class SectionViewUsageTracker(
    /** The feed is shown as a vertical carousel of packages rather than as flip pages. */
    val isCarouselStyle: Boolean = false,
    /** The feed is shown inside another screen's carousel (e.g. the home carousel). */
    val isCuratedItem: Boolean = false,
    /** The section this feed is a subsection of, when it is one. */
    val parentSection: Section? = null,
    /** The section and item the user came from. */
    val navFromSection: Section? = null,
    val navFromItem: FeedItem? = null,
) {
    /** The items the user opened from this feed. */
    var viewCount: Int = 0

    companion object {
        /** Takes time spent in a section (e.g. in its items read in a custom tab) to its feed, as [post]. */
        @JvmField
        val tracker = SectionViewDurations()
        private val timeSpentEvents: PublishSubject<SectionTimeSpentEvent> = PublishSubject.create()

        /** Reports time spent on a screen opened from a section to whichever feed shows it. */
        @JvmStatic
        fun post(event: SectionTimeSpentEvent) {
            timeSpentEvents.onNext(event)
        }

        /** The time spent reported from now on, for every section. */
        @JvmStatic
        fun events(): Observable<SectionTimeSpentEvent> = timeSpentEvents
    }
}
