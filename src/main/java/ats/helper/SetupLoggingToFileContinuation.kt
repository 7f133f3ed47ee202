package ats.helper

import filelogging.FileLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Enables logging to a file within the SDK's internal storage.
 *
 * If a file logger is present, its log path is set to the `logs/` folder
 * inside the app's files directory.
 */
internal suspend fun CoroutineScope.setupLoggingToFile() {
    // This does nothing without a file logger. For example, files dir "/data/app/files" gives
    // "/data/app/files/logs/".
    LRAtsManagerHelper.fileLogger()?.apply {
        setLogPath(
            StringBuilder().append(
                LRAtsManagerHelper.context?.filesDir?.absolutePath,
            ).append("/logs/").toString(),
        )
    }
}
