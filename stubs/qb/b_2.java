// Build-time name of the class holding RxJava 3's Disposable factories: the one the app calls, handed on.
package qb;

import io.reactivex.rxjava3.disposables.Disposable;

public final class b_2 {
    private b_2() {}

    public static Disposable b() { return Disposable.empty(); }
}
