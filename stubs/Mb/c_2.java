// Build-time name of RxJava 3's ReplaySubject (final): a Subject handing every call on to a real one.
package Mb;

import io.reactivex.rxjava3.subjects.ReplaySubject;

public final class c_2<T> extends e_2.Forwarding<T> {
    private c_2() { super(ReplaySubject.create()); }

    public static <T> c_2<T> V0() { return new c_2<>(); }
}
