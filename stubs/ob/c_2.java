// Build-time name of RxAndroid 3's AndroidSchedulers: the member the app calls, handed on to the real class.
package ob;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;

public final class c_2 {
    private c_2() {}

    public static Scheduler e() { return AndroidSchedulers.mainThread(); }
}
