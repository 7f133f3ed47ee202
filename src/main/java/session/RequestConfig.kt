package session

import android.os.Build
import java.util.UUID

/**
 * What every request of this run of the app carries: the app's version, the device description
 * and the job id (one per run; the server groups a run's requests by it).
 */
class RequestConfig @JvmOverloads constructor(
    val versionName: String,
    val deviceHeader: String,
    val jobId: String = UUID.randomUUID().toString(),
) {
    companion object {
        /** The app's version name. */
        const val VERSION_NAME = "4.3.28"

        /** manufacturer-model-SDK level, joined by hyphens. */
        @JvmStatic
        fun deviceHeader(): String = "${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.SDK_INT}"
    }
}
