// Build-time name of RxJava 3's Schedulers: the members the app calls, handed on to the real class.
package Lb;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class a_2 {
    private a_2() {}

    public static Scheduler a() { return Schedulers.computation(); }
    public static Scheduler b() { return Schedulers.io(); }
}
