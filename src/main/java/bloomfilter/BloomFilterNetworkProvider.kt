/*
 * Fetches the list of active bloom filters from a web API and downloads bloom filter files through
 * the Android DownloadManager into a local directory. getActiveBloomFiltersData stores the last
 * successful response in bloomFilters, and getBloomFilters later returns that value without a
 * network call, so it gives null until a fetch succeeds. downloadFile enqueues a hidden download
 * that carries the API key and config ID as headers, then polls that download's row until it ends.
 * On success, copyDownloadedFile copies the file into fileDir under the URL's last path segment,
 * and deleteDownloadedFile removes the DownloadManager copy. The result goes to a
 * DownloadCallback.
 */
package bloomfilter

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import ats.helper.ConfigurationProvider
import ats.helper.LRAtsManagerHelper
import ats.network.RetrofitClient
import ats.util.FileUtils
import flipboard.util.Logger
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.LRAtsConfiguration
import kotlinx.coroutines.delay
import java.io.File
import java.io.InputStream

/**
 * Every dependency is nullable and is reached through safe calls, so a missing one turns its step
 * into a no-op; for example, a null downloadManager yields download id -1, and the first poll
 * reports failure.
 */
class BloomFilterNetworkProvider(
    private val configurationProvider: ConfigurationProvider?,
    private val lrAtsConfiguration: LRAtsConfiguration?,
    private val retrofitClient: RetrofitClient?,
    private val downloadManager: DownloadManager?,
    private val lrContentResolver: ContentResolver?,
    private val fileDir: File?
) {

    /**
     * Holds the body of the last successful fetch; a failed fetch returns null but leaves the
     * previous value in place.
     */
    private var bloomFilters: List<BloomFilterResponse>? = null

    @SuppressLint("Range")
    private fun copyDownloadedFile(c: Cursor, filename: String) {
        // Reads the cursor's first row again, so the copy only happens when that row reports
        // success.
        if (c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            // Parse the local URI string from the cursor
            val fileUri: Uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
            // This is true only for a non-null fileDir that is missing; mkdir creates that last
            // directory level alone, not its parents.
            if (fileDir?.exists() == false) {
                fileDir.mkdir()
            }
            // Define the destination file where we want to copy the downloaded file
            val destinationFile = File(fileDir, filename)
            // Use ContentResolver to open an InputStream for reading from the downloaded file
            val inputStream: InputStream? = lrContentResolver?.openInputStream(fileUri)

            // Copy the file using FileUtils
            FileUtils.copyInputStreamToFile(destinationFile, inputStream)
            // Runs only after the copy returns; if the copy throws, the exception reaches
            // downloadFile's catch, which reports a failed download.
            deleteDownloadedFile(fileUri)
        }
    }

    private fun deleteDownloadedFile(file: Uri) {
        // Failures are logged and swallowed, so a cleanup error never turns an already copied
        // download into a reported failure.
        try {
            val rowsDeleted = lrContentResolver?.delete(file, null, null)
            Logger.debug(this, "Rows deleted: $rowsDeleted, $file")
        } catch (ex: Exception) {
            Logger.error(this, "BF file delete failed. ${ex.message}")
        }
    }

    @SuppressLint("Range")
    suspend fun downloadFile(url: String, callback: DownloadCallback) {
        Logger.debug(this, "Download started for: $url")
        // When this is null, both later "== true" checks are false, so metered networks are
        // refused and device idle is not required.
        val syncConfiguration = configurationProvider?.configuration?.syncConfiguration
        // Takes the text after the last slash, for example "files/deal42.bin" gives "deal42.bin";
        // a URL with no slash gives lastIndexOf -1 + 1 = 0, so the whole string is used.
        val filename: String = url.substring(url.lastIndexOf('/') + 1)
        val isAppInForeground = LRAtsManagerHelper.isAppInForeground()
        Logger.debug(this, "App in foreground: $isAppInForeground")
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setTitle(filename)
            .setDescription("Downloading")
            .setAllowedOverMetered(syncConfiguration?.useMobileNetwork == true)
            .setAllowedOverRoaming(true)
            .addRequestHeader("sdk-access-key", lrAtsConfiguration?.apiKey)
            .addRequestHeader("sdkConfigId", lrAtsConfiguration?.configID)
        // The idle and charging requirements are only set on API 24 and above; older devices skip
        // both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(syncConfiguration?.isBackgroundSyncEnabled == true)
            request.setRequiresCharging(false)
        }

        // Enqueue a request to download the file, use the returned Download Id for querying the download manager
        val downloadId = downloadManager?.enqueue(request) ?: -1L

        var isDownloadFinished = false
        var downloadProgress = 0
        var hasWaited = false
        // Polls status each pass, and only paused and pending sleep. hasWaited is shared by both,
        // so a second paused or pending wait of 500 ms ends the loop and reports a failed download.
        while (!isDownloadFinished) {
            // A fresh cursor is queried on every pass, and the finally block closes it before the
            // next one.
            val cursor = downloadManager?.query(DownloadManager.Query().setFilterById(downloadId))
            try {
                if (cursor?.moveToFirst() == true) {
                    when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_FAILED -> {
                            Logger.debug(this, "Download failed.")
                            callback.onDownloadFinished(false, null)
                            isDownloadFinished = true
                        }

                        DownloadManager.STATUS_PAUSED -> {
                            Logger.debug(this, "Download paused")
                            delay(500)
                            // Waiting a second time gives up on the download
                            if (hasWaited) {
                                callback.onDownloadFinished(false, null)
                                isDownloadFinished = true
                            }
                            hasWaited = true
                        }

                        DownloadManager.STATUS_PENDING -> {
                            Logger.debug(this, "Download pending")
                            delay(500)
                            // Waiting a second time gives up on the download
                            if (hasWaited) {
                                callback.onDownloadFinished(false, null)
                                isDownloadFinished = true
                            }
                            hasWaited = true
                        }

                        DownloadManager.STATUS_RUNNING -> {
                            val totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            if (totalSize > 0) {
                                val bytesRead = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                // Multiplying before dividing keeps partial progress from
                                // truncating to 0; for example, 300000 of 1200000 bytes gives
                                // 30000000 / 1200000 = 25.
                                val currentProgress = (100 * bytesRead / totalSize).toInt()
                                // Logs only when progress rises, so repeated polls at the same
                                // percentage stay quiet.
                                if (downloadProgress < currentProgress) {
                                    Logger.debug(this, "Downloaded: $currentProgress%")
                                    Logger.debug(this, "File size: $totalSize B")
                                }
                                downloadProgress = currentProgress
                            }
                        }

                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Logger.debug(this, "Download finished for: $url")
                            copyDownloadedFile(cursor, filename)
                            // The reported path is built from fileDir and filename directly, the
                            // same way copyDownloadedFile builds its destination.
                            callback.onDownloadFinished(true, File(fileDir, filename).path)
                            isDownloadFinished = true
                        }
                    }
                } else {
                    // Reached when the id matches no row or when there is no cursor at all.
                    Logger.debug(this, "Download not found.")
                    callback.onDownloadFinished(false, null)
                    isDownloadFinished = true
                }
            } catch (ex: Exception) {
                Logger.error(this, "Bloom filter download failed. ${ex.message}")
                callback.onDownloadFinished(false, null)
                isDownloadFinished = true
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Returns the response body on success and null on an unsuccessful response or an exception;
     * only success updates the cached list.
     */
    suspend fun getActiveBloomFiltersData(): List<BloomFilterResponse>? {
        Logger.debug(this, "Active deals fetching started...")
        return try {
            val response = retrofitClient?.bloomFilterApi()?.getBloomFilters(
                apiKey = lrAtsConfiguration?.apiKey,
                configId = lrAtsConfiguration?.configID ?: ""
            )
            if (response?.isSuccessful() == true) {
                bloomFilters = response.body()
                Logger.debug(this, "Active deals fetched: $bloomFilters")
                bloomFilters
            } else {
                Logger.error(this, "Error while fetching active bloom filters. ${response?.errorMessage()}")
                null
            }
        } catch (ex: Exception) {
            Logger.error(this, "Error while fetching active bloom filters. ${ex.message}")
            null
        }
    }

    /**
     * Returns the cached list without fetching anything.
     */
    fun getBloomFilters(): List<BloomFilterResponse>? = bloomFilters

    fun getFileDir(): File? = fileDir
}
