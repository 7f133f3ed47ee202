package flipboard.util

import Rd.E_2
import Rd.x_2
import Rd.z_2
import android.content.Context
import android.util.Pair
import io.reactivex.rxjava3.core.Observable
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import pb.l_2
import rxutil.Optional
import java.io.File
import java.io.IOException

/**
 * The image loader's network and disk helpers: where its cache lives, and plain downloads through
 * its HTTP client (which carries the image disk cache), off the main thread for the observables.
 */
object ImageLoadHelper {

    /**
     * The directory [name] under the app's cache: the external cache when [preferExternal] and one
     * is mounted, else the internal one. It is created when missing.
     */
    @JvmStatic
    fun getCacheDirectory(context: Context, name: String, preferExternal: Boolean): File {
        val root = (if (preferExternal) context.externalCacheDir else null) ?: context.cacheDir
        val dir = File(root, name)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /** Fetches [url]; emits the response body once, or an error for a failed request. */
    @JvmStatic
    fun download(url: String, client: z_2): l_2<E_2> = l_2.wrap(Observable.fromCallable {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Image request failed with ${response.code}: $url")
        }
        E_2(response.body!!)
    })

    /** The bytes at [url] and their content type (empty when the request fails). */
    @JvmStatic
    fun downloadBytes(url: String, client: z_2): l_2<Optional<Pair<ByteArray, String>>> =
        l_2.wrap(Observable.fromCallable {
            val bytes = getBytes(url, client)
            Optional(bytes?.let { Pair(it.first, it.second.toString()) })
        })

    /** Fetches [url] now, on the calling thread: its bytes and content type, or null on failure. */
    @JvmStatic
    fun getBytes(url: String, client: z_2): Pair<ByteArray, x_2>? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) {
                null
            } else {
                Pair(body.bytes(), x_2(body.contentType() ?: "application/octet-stream".toMediaType()))
            }
        }
    } catch (e: IOException) {
        null
    }

    /** True when the client's disk cache holds a usable response for [url] (no network used). */
    @JvmStatic
    fun isCached(url: String, client: z_2): Boolean = try {
        val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build()
        client.newCall(request).execute().use { it.isSuccessful }
    } catch (e: IOException) {
        false
    }
}
