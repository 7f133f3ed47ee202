// Build-time name of RxJava 3's Maybe: the members the app calls, handed on to the real class.
package pb

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.MaybeTransformer
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit

class h_2<T : Any> private constructor(private val source: MaybeSource<T>) : Maybe<T>() {

    override fun subscribeActual(observer: MaybeObserver<in T>) = source.subscribe(observer)

    fun a(observer: MaybeObserver<in T>) = subscribe(observer)
    fun <R : Any> c(transformer: MaybeTransformer<in T, out R>): h_2<R> = wrap(compose(transformer))
    fun d(onSuccess: Consumer<in T>): h_2<T> = wrap(doOnSuccess(onSuccess))
    fun k(timeout: Long, unit: TimeUnit): h_2<T> = wrap(timeout(timeout, unit))
    fun o(): l_2<T> = l_2.wrap(toObservable())

    companion object {
        /** Gives a real source the build-time type (the same object when it already has it). */
        @JvmStatic
        fun <T : Any> wrap(source: MaybeSource<T>): h_2<T> = source as? h_2<T> ?: h_2(source)

        @JvmStatic
        fun <T : Any> e(item: T): h_2<T> = wrap(Maybe.just(item))
    }
}
