// Build-time name of RxJava 3's Observer: the members the app calls, handed on to the real interface.
package pb;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public interface q_2<T> extends Observer<T> {
    default void a(Disposable d) { onSubscribe(d); }
    default void e(T value) { onNext(value); }

    /** Gives a real observer the build-time type (the same object when it already has it). */
    @SuppressWarnings("unchecked")
    static <T> q_2<T> of(Observer<T> observer) {
        if (observer instanceof q_2) return (q_2<T>) observer;
        return new q_2<T>() {
            @Override public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
            @Override public void onNext(T t) { observer.onNext(t); }
            @Override public void onError(Throwable t) { observer.onError(t); }
            @Override public void onComplete() { observer.onComplete(); }
        };
    }
}
