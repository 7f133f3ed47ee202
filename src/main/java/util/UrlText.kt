package util

import android.util.Patterns
import java.net.URLEncoder

/** This text encoded for a URL query or form body (UTF-8, spaces as '+'). */
fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

/** The first web address in this text, with "https://" added when it has no scheme; null when there is none. */
fun String.firstWebUrl(): String? {
    val matcher = Patterns.WEB_URL.matcher(this)
    if (!matcher.find()) return null
    val url = matcher.group()
    return if (url.contains("://")) url else "https://$url"
}
