// Build-time name of RxJava 3's ObservableEmitter: the members the app calls, handed on to the real interface.
package pb;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Cancellable;

public interface m_2<T> extends ObservableEmitter<T> {
    default void e(T value) { onNext(value); }
    default void a(Throwable error) { onError(error); }
    default void b(Cancellable c) { setCancellable(c); }

    /** Gives a real emitter the build-time type (the same object when it already has it). */
    @SuppressWarnings("unchecked")
    static <T> m_2<T> of(ObservableEmitter<T> emitter) {
        if (emitter instanceof m_2) return (m_2<T>) emitter;
        return new m_2<T>() {
            @Override public void onNext(T t) { emitter.onNext(t); }
            @Override public void onError(Throwable t) { emitter.onError(t); }
            @Override public void onComplete() { emitter.onComplete(); }
            @Override public void setDisposable(Disposable d) { emitter.setDisposable(d); }
            @Override public void setCancellable(Cancellable c) { emitter.setCancellable(c); }
            @Override public boolean isDisposed() { return emitter.isDisposed(); }
            @Override public ObservableEmitter<T> serialize() { return emitter.serialize(); }
            @Override public boolean tryOnError(Throwable t) { return emitter.tryOnError(t); }
        };
    }
}
