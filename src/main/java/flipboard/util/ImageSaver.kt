/*
 * save picks an image URL, stops for the storage permission below Android 10, then downloads on
 * the IO dispatcher inside the activity's lifecycle scope and shows the result toast back on the
 * main thread. download streams the response body into a new media store entry, kept pending on
 * Android 10 and up until the bytes are written, and deleted again if writing fails. Every
 * download failure, thrown or returned as null, ends in the same failure toast.
 */
package flipboard.util

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import ui.ViewUtils

/**
 * Saves an item's image to the device's pictures (the "Save image" action of the article viewer
 * and the item toolbar): the largest version is downloaded and added to the media store, and a
 * toast says whether it worked. Below Android 10 the storage permission is asked for first.
 */
object ImageSaver {
    private val log = Logger.create("image-saver")

    /** [section] is the section the item was opened from. */
    @JvmStatic
    fun save(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        val image = item.availableImage
        // The large rendition is preferred, falling back to getImageUrl; with neither, the failure
        // toast shows and no request is made.
        val url = image?.largeURL ?: item.getImageUrl()
        if (url == null) {
            ViewUtils.showToast(activity, R.string.save_image_failed)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // The save returns here without downloading; nothing in ImageSaver resumes it after
            // the permission is granted.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_STORAGE)
            return
        }
        activity.lifecycleScope.launch {
            // Any exception from the download or the media store is logged and becomes null, which
            // reads as failure below.
            val saved = withContext(Dispatchers.IO) {
                try {
                    download(activity, url)
                } catch (e: Exception) {
                    log.e(e)
                    null
                }
            }
            ViewUtils.showToast(activity, if (saved != null) R.string.save_image_success else R.string.save_image_failed)
        }
    }

    private fun download(activity: FlipboardActivity, url: String): Uri? {
        val client = FlipboardManager.instance.networkService.getClient()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return null
            // Parameters are dropped, so "image/png; charset=x" gives "image/png"; a missing or
            // non-image type such as text/html falls back to image/jpeg.
            val mimeType = body.contentType()?.let { "${it.type}/${it.subtype}" }
                ?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
            // For example image/png gives "png"; a type MimeTypeMap doesn't know gives "jpg".
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "image_${System.currentTimeMillis()}.$extension")
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    // IS_PENDING hides the entry from other apps until it is cleared after the
                    // copy.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = activity.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            try {
                resolver.openOutputStream(uri)?.use { out -> body.byteStream().copyTo(out) } ?: throw IllegalStateException("no output for $uri")
            } catch (e: Exception) {
                // Removes the empty or partly written entry before rethrowing, so save logs it and
                // shows the failure toast.
                resolver.delete(uri, null, null)
                throw e
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            return uri
        }
    }

    private const val REQUEST_CODE_STORAGE = 4711
}
