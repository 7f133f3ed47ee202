// Stand-in for the identity-envelope (ATS) SDK's file helper under its build-time name (the SDK is
// not served here).
package ats.util

import java.io.File
import java.io.InputStream

object FileUtils {
    /** Writes what [inputStream] holds to [file] (replacing it) and closes the stream; none: nothing. */
    fun copyInputStreamToFile(file: File, inputStream: InputStream?) {
        inputStream?.use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}
