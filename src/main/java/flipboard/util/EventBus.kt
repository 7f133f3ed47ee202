package flipboard.util

import pb.l_2
import rxutil.SignalSubject

/** Events of one source: [post] hands an event to everyone listening to [events] at that moment. */
class EventBus<T : Any> {

    private val signals = SignalSubject<T>()

    fun post(event: T) {
        signals.emit(event)
    }

    fun events(): l_2<T> = signals.observable
}
