// Build-time name of RxJava 3's PublishSubject (final): a Subject handing every call on to a real one.
package Mb;

import io.reactivex.rxjava3.subjects.PublishSubject;

public final class b_2<T> extends e_2.Forwarding<T> {
    private b_2() { super(PublishSubject.create()); }

    public static <T> b_2<T> V0() { return new b_2<>(); }
}
