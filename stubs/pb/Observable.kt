// RxJava 3's Observable under the package the app imports it from (used from Kotlin only), the real class itself.
package pb

typealias Observable<T> = io.reactivex.rxjava3.core.Observable<T>
