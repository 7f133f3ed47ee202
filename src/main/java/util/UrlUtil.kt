package util

import android.webkit.MimeTypeMap
import java.util.Locale

/**
 * URL helpers: the file extension of a URL's path and the MIME type that goes with it.
 */
object UrlUtil {

    /**
     * The extension of the last path segment, lower-cased and without the dot, ignoring any query
     * or fragment: "https://a.example/x/pic.GIF?w=2" gives "gif". Null when there is none.
     */
    @JvmStatic
    fun getExtension(url: String?): String? {
        if (url == null) return null
        val path = url.substringBefore('#').substringBefore('?')
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot >= 0 && dot < name.length - 1) name.substring(dot + 1).lowercase(Locale.ROOT) else null
    }

    /**
     * [mimeType] when known, else the type registered for [extension], else null.
     */
    @JvmStatic
    fun getMimeType(mimeType: String?, extension: String?): String? {
        if (!mimeType.isNullOrEmpty()) return mimeType
        if (extension.isNullOrEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
    }
}
