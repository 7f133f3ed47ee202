package lifecycle

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.MaybeTransformer
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.core.SingleTransformer
import pb.l_2

/**
 * Ties a stream to the life of a screen: the bound stream completes (and so lets go of its
 * subscriber) when the activity or fragment is destroyed, or when the view is detached from its
 * window. Bound after the owner is already gone, it completes at once.
 */
object LifecycleBinder {

    @JvmStatic
    fun <T : Any> bind(source: ObservableSource<T>, owner: LifecycleOwner): l_2<T> =
        l_2.wrap(Observable.wrap(source).takeUntil(destroyed(owner)))

    @JvmStatic
    fun <T : Any> bind(source: ObservableSource<T>, view: View): l_2<T> =
        l_2.wrap(Observable.wrap(source).takeUntil(detached(view)))

    /** A transformer (for compose) that binds an Observable, Single or Maybe to [owner], as [bind] does. */
    @JvmStatic
    fun <T : Any> bind(owner: LifecycleOwner): LifecycleTransformer<T> = LifecycleTransformer(destroyed(owner))

    /** A transformer (for compose) that binds an Observable, Single or Maybe to [view], as [bind] does. */
    @JvmStatic
    fun <T : Any> bind(view: View): LifecycleTransformer<T> = LifecycleTransformer(detached(view))

    private fun destroyed(owner: LifecycleOwner): Observable<Unit> =
        Observable.create<Unit> { emitter ->
            val lifecycle = owner.lifecycle
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                emitter.onNext(Unit)
                emitter.onComplete()
                return@create
            }
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    emitter.onNext(Unit)
                    emitter.onComplete()
                }
            }
            lifecycle.addObserver(observer)
            emitter.setCancellable {
                AndroidSchedulers.mainThread().scheduleDirect { lifecycle.removeObserver(observer) }
            }
        }.subscribeOn(AndroidSchedulers.mainThread())

    private fun detached(view: View): Observable<Unit> =
        Observable.create<Unit> { emitter ->
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    emitter.onNext(Unit)
                    emitter.onComplete()
                }
            }
            view.addOnAttachStateChangeListener(listener)
            emitter.setCancellable {
                AndroidSchedulers.mainThread().scheduleDirect { view.removeOnAttachStateChangeListener(listener) }
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
}

/**
 * Ends a stream when its screen goes away: an Observable completes, a Single or Maybe is cancelled
 * (a Single with a CancellationException, as it can't end without a value).
 */
class LifecycleTransformer<T : Any> internal constructor(private val end: Observable<Unit>) :
    ObservableTransformer<T, T>, SingleTransformer<T, T>, MaybeTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> = l_2.wrap(upstream.takeUntil(end))

    override fun apply(upstream: Single<T>): SingleSource<T> = upstream.takeUntil(end.firstOrError())

    override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.takeUntil(end.firstElement())
}

/** This stream, completing when [owner] (an activity or fragment) is destroyed. */
fun <T : Any> Observable<T>.bind(owner: LifecycleOwner): l_2<T> = LifecycleBinder.bind(this, owner)

/** This stream, completing when [view] is detached from its window. */
fun <T : Any> Observable<T>.bind(view: View): l_2<T> = LifecycleBinder.bind(this, view)

/** This stream delivered on the main thread and bound to [owner] (see [bind]): for work that touches the screen. */
fun <T : Any> Observable<T>.observe(owner: LifecycleOwner): l_2<T> =
    LifecycleBinder.bind(observeOn(AndroidSchedulers.mainThread()), owner)

/** This stream delivered on the main thread and bound to [view] (see [bind]): for work that touches the view. */
fun <T : Any> Observable<T>.observe(view: View): l_2<T> =
    LifecycleBinder.bind(observeOn(AndroidSchedulers.mainThread()), view)
