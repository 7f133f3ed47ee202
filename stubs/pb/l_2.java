// Build-time name of RxJava 3's Observable: the members the app calls, handed on to the real class.
package pb;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public abstract class l_2<T> extends Observable<T> {

    /** subscribeActual under its build-time name; subclasses implement this one. */
    protected abstract void v0(q_2<? super T> observer);

    /**
     * Unlike Observable, subscribeActual is final here: it hands v0 the observer seen as a q_2, so
     * subclasses implement v0 instead.
     */
    @Override
    protected final void subscribeActual(Observer<? super T> observer) {
        v0(q_2.of(observer));
    }

    /** Gives a real source the build-time type (the same object when it already has it). */
    @SuppressWarnings("unchecked")
    public static <T> l_2<T> wrap(ObservableSource<T> source) {
        // An l_2 comes back as it is, so wrapping twice adds no layer.
        if (source instanceof l_2) return (l_2<T>) source;
        return new Wrapped<>(source);
    }

    private static final class Wrapped<T> extends l_2<T> {
        private final ObservableSource<T> source;
        Wrapped(ObservableSource<T> source) { this.source = source; }
        @Override protected void v0(q_2<? super T> observer) { source.subscribe(observer); }
    }

    /** ObservableOnSubscribe whose emitter has the build-time type. */
    public interface OnSubscribe<T> { void subscribe(m_2<T> emitter) throws Throwable; }

    // ----- factories

    public static <T> l_2<T> n(OnSubscribe<T> source) { return wrap(Observable.create(e -> source.subscribe(m_2.of(e)))); }
    /**
     * Each factory and operator below returns RxJava's own result, wrapped by the matching wrap
     * (l_2, h_2, b_2 or s_2), so subscribing passes straight through to the real operator.
     */
    public static <T> l_2<T> I() { return wrap(Observable.empty()); }
    public static <T> l_2<T> J(Throwable error) { return wrap(Observable.error(error)); }
    public static <T> l_2<T> V(Callable<? extends T> callable) { return wrap(Observable.fromCallable(callable)); }
    public static <T> l_2<T> W(Iterable<? extends T> source) { return wrap(Observable.fromIterable(source)); }
    public static <T> l_2<T> d0(T item) { return wrap(Observable.just(item)); }
    public static l_2<Long> I0(long delay, TimeUnit unit) { return wrap(Observable.timer(delay, unit)); }
    public static <T1, T2, R> l_2<R> Q0(ObservableSource<? extends T1> source1, ObservableSource<? extends T2> source2,
                                       BiFunction<? super T1, ? super T2, ? extends R> zipper) {
        return wrap(Observable.zip(source1, source2, zipper));
    }

    // ----- operators

    public final void b(Observer<? super T> observer) { subscribe(observer); }
    public final <R> l_2<R> h(ObservableTransformer<? super T, ? extends R> composer) { return wrap(compose(composer)); }
    public final l_2<T> o(long timeout, TimeUnit unit) { return wrap(debounce(timeout, unit)); }
    public final <U> l_2<T> t(ObservableSource<U> subscriptionIndicator) { return wrap(delaySubscription(subscriptionIndicator)); }
    public final <K> l_2<T> u(Function<? super T, K> keySelector) { return wrap(distinct(keySelector)); }
    public final l_2<T> y(Action onAfterTerminate) { return wrap(doAfterTerminate(onAfterTerminate)); }
    public final l_2<T> z(Action onFinally) { return wrap(doFinally(onFinally)); }
    public final l_2<T> A(Action onComplete) { return wrap(doOnComplete(onComplete)); }
    public final l_2<T> C(Consumer<? super Throwable> onError) { return wrap(doOnError(onError)); }
    public final l_2<T> E(Consumer<? super T> onNext) { return wrap(doOnNext(onNext)); }
    public final l_2<T> L(Predicate<? super T> predicate) { return wrap(filter(predicate)); }
    public final h_2<T> M() { return h_2.wrap(firstElement()); }
    public final <R> l_2<R> O(Function<? super T, ? extends ObservableSource<? extends R>> mapper) { return wrap(flatMap(mapper)); }
    public final l_2<T> X() { return wrap(hide()); }
    public final b_2 Y() { return b_2.wrap(ignoreElements()); }
    public final <R> l_2<R> e0(Function<? super T, ? extends R> mapper) { return wrap(map(mapper)); }
    public final l_2<T> g0(ObservableSource<? extends T> other) { return wrap(mergeWith(other)); }
    public final l_2<T> h0(Scheduler scheduler) { return wrap(observeOn(scheduler)); }
    public final l_2<T> j0(Function<? super Throwable, ? extends ObservableSource<? extends T>> fallback) { return wrap(onErrorResumeNext(fallback)); }
    public final l_2<T> o0() { return wrap(share()); }
    public final Disposable s0() { return subscribe(); }
    public final Disposable t0(Consumer<? super T> onNext) { return subscribe(onNext); }
    public final l_2<T> w0(Scheduler scheduler) { return wrap(subscribeOn(scheduler)); }
    public final <E extends Observer<? super T>> E x0(E observer) { return subscribeWith(observer); }
    public final l_2<T> y0(long count) { return wrap(take(count)); }
    public final <U> l_2<T> A0(ObservableSource<U> other) { return wrap(takeUntil(other)); }
    public final l_2<T> E0(long timeout, TimeUnit unit) { return wrap(throttleLatest(timeout, unit)); }
    public final l_2<T> F0(long timeout, TimeUnit unit) { return wrap(timeout(timeout, unit)); }
    public final l_2<T> G0(long timeout, TimeUnit unit, ObservableSource<? extends T> fallback) { return wrap(timeout(timeout, unit, fallback)); }
    public final s_2<List<T>> L0() { return s_2.wrap(toList()); }
    public final s_2<List<T>> N0(Comparator<? super T> comparator) { return s_2.wrap(toSortedList(comparator)); }
}
