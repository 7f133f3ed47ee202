package flipboard.util

import android.util.Log

/**
 * A named log channel. Messages go to Logcat under [tag]: the base tag for [main], the base tag
 * and the channel's name for the others. A channel writes only while [isEnabled].
 */
class Logger @JvmOverloads constructor(val name: String, var isEnabled: Boolean = enabledByDefault) {

    val tag: String get() = if (this === main) BASE_TAG else "$BASE_TAG: $name"

    val loggerName: String get() = name

    fun isLoggable(): Boolean = isEnabled

    fun d(message: String) = log(Log.DEBUG, message)

    /** Builds the message only while the channel is enabled. */
    inline fun d(message: () -> String) {
        if (isEnabled) d(message())
    }

    /** Writes [message] with [throwable]'s stack trace at debug level; builds the message only while enabled. */
    inline fun d(throwable: Throwable, message: () -> String) {
        if (isEnabled) Log.d(tag, message(), throwable)
    }

    fun e(message: String) = log(Log.ERROR, message)

    /** Writes [throwable] with its stack trace at error level while the channel is enabled. */
    fun e(throwable: Throwable) {
        if (isEnabled) {
            Log.e(tag, throwable.toString(), throwable)
        }
    }

    fun info(message: String) = log(Log.INFO, message)

    /** [format] filled with [args] (String.format), written only while the channel is enabled. */
    fun info(format: String, vararg args: Any?) {
        if (isEnabled) {
            log(Log.INFO, String.format(format, *args))
        }
    }

    fun warn(message: String) = log(Log.WARN, message)

    fun write(message: String) = log(Log.DEBUG, message)

    fun log(message: String) = log(Log.DEBUG, message)

    /** [format] filled with [args] (String.format), at debug level, written only while the channel is enabled. */
    fun log(format: String, vararg args: Any?) {
        if (isEnabled) {
            log(Log.DEBUG, String.format(format, *args))
        }
    }

    fun log(priority: Int, message: String) {
        if (isEnabled) {
            Log.println(priority, tag, message)
        }
    }

    /**
     * Exceptions are written whether or not the channel is enabled.
     */
    fun logException(throwable: Throwable) {
        Log.e(tag, throwable.toString(), throwable)
    }

    companion object {
        private const val BASE_TAG = "flipboard"

        /** Debug builds log on every channel; the tests and the start command run as one. */
        private var enabledByDefault = true

        @JvmField
        val main = Logger("main", true)

        @JvmField
        val MAIN = main

        @JvmField
        val debug = Logger("debug")

        @JvmField
        val defaultLogger = main

        @get:JvmName("baseTagValue")
        val tag: String get() = BASE_TAG

        val mainTag: String get() = BASE_TAG

        fun getTag(): String = BASE_TAG

        fun baseTag(): String = BASE_TAG

        fun getDefaultTag(): String = BASE_TAG

        @JvmStatic
        fun getDefault(): Logger = main

        @JvmStatic
        fun create(name: String): Logger = Logger(name)

        /** A channel named under the main one, enabled with it. */
        fun child(name: String): Logger = Logger(name, main.isEnabled)

        fun isEnabled(): Boolean = main.isEnabled

        fun isDebugEnabled(): Boolean = debug.isEnabled

        fun d(message: String) = main.d(message)

        fun e(message: String) = main.e(message)

        /** Logs a debug message on behalf of [source], while the main channel is enabled. */
        fun debug(source: Any, message: String?) = logFor(source, Log.DEBUG, message)

        /** Logs an informational message on behalf of [source], while the main channel is enabled. */
        fun info(source: Any, message: String?) = logFor(source, Log.INFO, message)

        /** Logs a verbose message on behalf of [source], while the main channel is enabled. */
        fun verbose(source: Any, message: String?) = logFor(source, Log.VERBOSE, message)

        private fun logFor(source: Any, priority: Int, message: String?) {
            if (main.isEnabled) {
                Log.println(priority, "$BASE_TAG: ${source.javaClass.simpleName}", message ?: "")
            }
        }

        /** Logs an error on behalf of [source]. */
        fun error(source: Any, message: String?) {
            Log.e("$BASE_TAG: ${source.javaClass.simpleName}", message ?: "")
        }

        /**
         * Returns [value], logging when it is missing, where the caller expects one.
         */
        fun <T> expect(value: T?): T? {
            if (value == null) {
                main.e("expected a value, got null")
            }
            return value
        }

        /** Returns [value], logging [message] when it is missing. */
        fun <T> expect(value: T?, message: () -> String): T? {
            if (value == null) {
                main.e(message())
            }
            return value
        }

        /** Logs [message] on the debug channel, building it only while that channel is on. */
        fun cverbose(message: () -> String) {
            if (debug.isEnabled) {
                debug.log(Log.VERBOSE, message())
            }
        }
    }
}
