/*
 * Logs every Throwable it receives as a non-fatal report through CrashReporter, with no extra
 * message.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import ads.CrashReporter

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashReporter.logNonFatal(throwable, null)
    }
}
