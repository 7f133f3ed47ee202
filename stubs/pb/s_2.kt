// Build-time name of RxJava 3's Single: the members the app calls, handed on to the real class.
package pb

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.core.SingleTransformer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

/**
 * Unlike Single, each operator here gives back an s_2 wrapping RxJava's result, and subscribing
 * passes the observer straight to that real source.
 */
class s_2<T : Any> private constructor(private val source: SingleSource<T>) : Single<T>() {

    override fun subscribeActual(observer: SingleObserver<in T>) = source.subscribe(observer)

    fun a(observer: SingleObserver<in T>) = subscribe(observer)
    fun <R : Any> c(transformer: SingleTransformer<in T, out R>): s_2<R> = wrap(compose(transformer))
    fun d(onFinally: Action): s_2<T> = wrap(doFinally(onFinally))
    fun e(onError: Consumer<in Throwable>): s_2<T> = wrap(doOnError(onError))
    fun f(onSubscribe: Consumer<in Disposable>): s_2<T> = wrap(doOnSubscribe(onSubscribe))
    fun g(onSuccess: Consumer<in T>): s_2<T> = wrap(doOnSuccess(onSuccess))
    fun <R : Any> i(mapper: Function<in T, out R>): s_2<R> = wrap(map(mapper))
    fun j(scheduler: Scheduler): s_2<T> = wrap(observeOn(scheduler))
    fun l(scheduler: Scheduler): s_2<T> = wrap(subscribeOn(scheduler))

    companion object {
        /** Gives a real source the build-time type (the same object when it already has it). */
        @JvmStatic
        fun <T : Any> wrap(source: SingleSource<T>): s_2<T> {
            @Suppress("UNCHECKED_CAST")
            return source as? s_2<T> ?: s_2(source)
        }

        @JvmStatic
        fun <T : Any> h(item: T): s_2<T> = wrap(Single.just(item))
    }
}
