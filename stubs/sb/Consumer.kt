// RxJava 3's Consumer under the package the app imports it from (used from Kotlin only), the real interface itself.
package sb

typealias Consumer<T> = io.reactivex.rxjava3.functions.Consumer<T>
