package rxutil

import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Subscribes to any kind of stream (Observable, Single, Maybe, Completable) to make it run, and
 * ignores what it reports, errors included.
 */
open class NoOpObserver<T : Any> : Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) {}
    override fun onSuccess(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
