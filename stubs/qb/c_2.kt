// Build-time name of RxJava 3's Disposable (used from Kotlin only), the real interface itself.
package qb

typealias c_2 = io.reactivex.rxjava3.disposables.Disposable
