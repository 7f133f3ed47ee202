// Build-time name of RxJava 3's Subject: the members the app calls, handed on to the real class.
package Mb;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.Subject;
import pb.l_2;

public abstract class e_2<T> extends Subject<T> {

    public final void e(T value) { onNext(value); }
    public final e_2<T> T0() { return wrap(toSerialized()); }
    public final l_2<T> X() { return l_2.wrap(hide()); }

    /** Gives a real subject the build-time type (the same object when it already has it). */
    @SuppressWarnings("unchecked")
    public static <T> e_2<T> wrap(Subject<T> subject) {
        if (subject instanceof e_2) return (e_2<T>) subject;
        return new Forwarding<>(subject);
    }

    /** Hands every call on to a real subject. */
    static class Forwarding<T> extends e_2<T> {
        private final Subject<T> subject;

        Forwarding(Subject<T> subject) { this.subject = subject; }

        @Override protected void subscribeActual(Observer<? super T> observer) { subject.subscribe(observer); }
        @Override public void onSubscribe(Disposable d) { subject.onSubscribe(d); }
        @Override public void onNext(T t) { subject.onNext(t); }
        @Override public void onError(Throwable t) { subject.onError(t); }
        @Override public void onComplete() { subject.onComplete(); }
        @Override public boolean hasObservers() { return subject.hasObservers(); }
        @Override public boolean hasThrowable() { return subject.hasThrowable(); }
        @Override public boolean hasComplete() { return subject.hasComplete(); }
        @Override public Throwable getThrowable() { return subject.getThrowable(); }
    }
}
