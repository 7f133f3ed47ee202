// Build-time name of RxJava 3's ObservableSource (used from Kotlin only), the real interface itself.
package pb

typealias o_2<T> = io.reactivex.rxjava3.core.ObservableSource<T>
