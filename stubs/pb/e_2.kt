// Build-time name of RxJava 3's Emitter (used from Kotlin only), the real interface itself.
package pb

typealias e_2<T> = io.reactivex.rxjava3.core.Emitter<T>
