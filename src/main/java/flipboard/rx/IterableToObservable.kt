package flipboard.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/** For flatMap: emits the elements of each list one by one. */
class IterableToObservable<T : Any> : Function<Iterable<T>, ObservableSource<T>> {
    override fun apply(iterable: Iterable<T>): ObservableSource<T> = Observable.fromIterable(iterable)
}
