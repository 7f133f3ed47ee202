package flipboard.app.flipping

import pb.l_2
import rxutil.SignalSubject

/**
 * The flips of the flipped pages as they happen ([flipboard.flip.FlipView] tells them): a flip
 * starts when the user takes hold of a page, and finishes when the pages settle.
 */
object FlipEvents {
    enum class State { FLIP_STARTED, FLIP_FINISHED }

    /** One flip's step, on the page [fromPage] of the flipped pages. */
    class Event(val state: State, val fromPage: Int)

    private val events = SignalSubject<Event>()

    @JvmStatic
    fun post(event: Event) {
        events.emit(event)
    }

    /** The flips from now on (nothing is replayed). */
    @JvmStatic
    fun observable(): l_2<Event> = events.observable
}
