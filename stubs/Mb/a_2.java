// Build-time name of RxJava 3's BehaviorSubject (final): a Subject handing every call on to a real one.
package Mb;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

public final class a_2<T> extends e_2.Forwarding<T> {
    private a_2() { super(BehaviorSubject.create()); }

    public static <T> a_2<T> V0() { return new a_2<>(); }
}
