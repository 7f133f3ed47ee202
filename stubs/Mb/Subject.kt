// RxJava 3's Subject under the package the app imports it from (used from Kotlin only), the real class itself.
package Mb

typealias Subject<T> = io.reactivex.rxjava3.subjects.Subject<T>
