package logging

/** Where non-fatal errors go to be reported (the crash reporter in the app, something else in tests). */
interface CrashLogger {
    fun logError(throwable: Throwable, extraInfo: String?)
}
