package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** The tests' wait for what the app does on other threads (the stand-in server answers on its own). */
object Waits {

    /** Runs the main thread's work until [done]; fails the test when it does not come within [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }
}
