/*
 * Receives a download's outcome, with a file path on success and null on failure.
 */
package bloomfilter

interface DownloadCallback {
    fun onDownloadFinished(success: Boolean, filePath: String?)
}
