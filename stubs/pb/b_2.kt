// Build-time name of RxJava 3's Completable: the members the app calls, handed on to the real class.
package pb

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.functions.Consumer

class b_2 private constructor(private val source: CompletableSource) : Completable() {

    override fun subscribeActual(observer: CompletableObserver) = source.subscribe(observer)

    fun e(onError: Consumer<in Throwable>): b_2 = wrap(doOnError(onError))
    fun <T : Any> l(): l_2<T> = l_2.wrap(toObservable<T>())

    companion object {
        /** Gives a real source the build-time type (the same object when it already has it). */
        @JvmStatic
        fun wrap(source: CompletableSource): b_2 = source as? b_2 ?: b_2(source)

        @JvmStatic
        fun h(sources: Iterable<CompletableSource>): b_2 = wrap(Completable.merge(sources))
    }
}
