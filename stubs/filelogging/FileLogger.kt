// Stand-in for the identity-envelope (ATS) SDK's file logger (the SDK is not served here): it
// writes each line to "sdk.log" in its log folder once one is set.
package filelogging

import java.io.File

class FileLogger {
    private var logDir: File? = null

    fun setLogPath(path: String) {
        logDir = File(path).apply { mkdirs() }
    }

    fun write(line: String) {
        logDir?.let { File(it, "sdk.log").appendText(line + "\n") }
    }
}
