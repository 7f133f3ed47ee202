package rxutil

import io.reactivex.rxjava3.subjects.PublishSubject
import pb.l_2

/**
 * A stream of signals: [emit] hands a value to everyone subscribed to [observable] at that moment
 * (nothing is replayed to later subscribers). Safe to emit from any thread.
 */
class SignalSubject<T : Any> {

    private val subject = PublishSubject.create<T>().toSerialized()

    val observable: l_2<T> = l_2.wrap(subject.hide())

    fun emit(value: T) {
        subject.onNext(value)
    }
}
