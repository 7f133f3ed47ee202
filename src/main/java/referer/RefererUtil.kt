package referer

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import sources.ReferrerSource

/** The Referer header value for a page load in the app's web views. */
object RefererUtil {

    /** The referrer the source names. */
    @JvmStatic
    fun fromSource(source: ReferrerSource): String = source.referrerUrl()

    /**
     * With no source, the page's own origin ("https://host/"), as for a link followed on the
     * same site. A URL that does not parse is sent as it is.
     */
    @JvmStatic
    fun fromUrl(url: String): String {
        val httpUrl = url.toHttpUrlOrNull() ?: return url
        return "${httpUrl.scheme}://${httpUrl.host}/"
    }
}
