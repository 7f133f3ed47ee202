package rxutil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import pb.l_2

/** Subscribes (does the work) on the IO thread pool. */
fun <T : Any> Observable<T>.subscribeOnIo(): l_2<T> = l_2.wrap(subscribeOn(Schedulers.io()))

/** Delivers the items on the IO thread pool. */
fun <T : Any> Observable<T>.observeOnIo(): l_2<T> = l_2.wrap(observeOn(Schedulers.io()))

/** Delivers the items on the main (UI) thread. */
fun <T : Any> Observable<T>.observeOnMain(): l_2<T> = l_2.wrap(observeOn(AndroidSchedulers.mainThread()))

/** Subscribes on the main thread, for sources that must start there (a permission request, a view). */
fun <T : Any> Observable<T>.subscribeOnMain(): l_2<T> = l_2.wrap(subscribeOn(AndroidSchedulers.mainThread()))

/** Work on the IO thread pool, results on the main thread: the usual pair for a request that updates the UI. */
fun <T : Any> Observable<T>.applySchedulers(): l_2<T> = subscribeOnIo().observeOnMain()

/** Subscribes on the computation thread pool, for CPU-bound work. */
fun <T : Any> Observable<T>.subscribeOnComputation(): l_2<T> = l_2.wrap(subscribeOn(Schedulers.computation()))

/** The stream set up for work off the main thread: subscribed on the IO scheduler (callers observe on main). */
fun <T : Any> Observable<T>.prepare(): l_2<T> = subscribeOnIo()
