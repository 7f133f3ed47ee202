package threading

import android.os.Looper
import pb.q_2
import qb.b_2

/**
 * Checks if the current thread is the main UI thread.
 *
 * @return true if on main thread, false if not and informs the provided observer.
 */
fun checkMainThread(observer: q_2<*>): Boolean {
    // A thread without a Looper has a null myLooper() and counts as off the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        observer.a(b_2.b())
        observer.onError(
            IllegalStateException(
                "Expected to be called on the main thread but was "
                    + Thread.currentThread().name
            )
        )
        return false
    }
    return true
}
