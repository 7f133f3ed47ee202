package rx

import android.util.Log
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * An Observer for calls whose results the caller does not need: values and completion are
 * ignored and errors are logged instead of crashing. Subclasses override the callbacks they want.
 */
open class EmptyConsumer<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {
        Log.w("flipboard", "ignored error", e)
    }

    override fun onComplete() {}
}
