package observers

import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable

/** Receives the one result of a Single: [onSuccess], or [onError] (which by default ignores it). */
abstract class ResultObserver<T : Any> : SingleObserver<T> {
    override fun onSubscribe(d: Disposable) {}

    abstract override fun onSuccess(t: T)

    override fun onError(e: Throwable) {}
}
