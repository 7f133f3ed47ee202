package util

import android.util.Patterns

/** The first web address in this text, with "https://" added when it has no scheme; null when there is none. */
fun String.firstWebUrl(): String? {
    val matcher = Patterns.WEB_URL.matcher(this)
    if (!matcher.find()) return null
    val url = matcher.group()
    return if (url.contains("://")) url else "https://$url"
}
