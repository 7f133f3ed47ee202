/*
 * Observable base class that subscribes an observer, then immediately delivers the current value
 * to it.
 */
package app.reactive

import pb.l_2
import pb.q_2

abstract class ValueObservable<T> : l_2<T>() {

    protected abstract fun subscribeValue(observer: q_2<in T>)
    protected abstract fun getValue(): T

    override fun v0(observer: q_2<in T>) {
        subscribeValue(observer)
        // Runs after subscribeValue, so the observer is registered before it receives the current
        // value.
        observer.e(getValue())
    }
}
