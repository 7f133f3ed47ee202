package rxutil

import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * An observer that can be disposed of (for `subscribeWith`, kept in a CompositeDisposable), and
 * ignores what the stream reports, errors included.
 */
open class SimpleDisposableObserver<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
