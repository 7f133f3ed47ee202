package rx

import android.util.Log
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * An Observer for calls whose results the caller does not need: values and completion are
 * ignored and errors are logged instead of crashing. Subclasses override the callbacks they want.
 * Subscribed with subscribeWith, it is also the subscription's Disposable.
 */
open class EmptyConsumer<T : Any> : Observer<T>, Disposable {
    private val upstream = java.util.concurrent.atomic.AtomicReference<Disposable?>()

    override fun onSubscribe(d: Disposable) {
        upstream.set(d)
    }

    /** Ends the subscription this consumer was given (as RxJava's disposable observers do). */
    override fun dispose() {
        upstream.get()?.dispose()
    }

    override fun isDisposed(): Boolean = upstream.get()?.isDisposed == true

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {
        Log.w("flipboard", "ignored error", e)
    }

    override fun onComplete() {}
}
