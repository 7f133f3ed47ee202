package flipboard.gui.section

import sb.e_2
import ads.CrashReporter

/**
 * Reports any stream error to CrashReporter without a message.
 */
internal object ErrorLogger : e_2<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashReporter.logNonFatal(throwable, null)
    }
}
