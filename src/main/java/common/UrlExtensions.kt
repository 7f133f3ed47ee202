package common

import android.net.Uri

/**
 * The host of this web address without a leading "www.", e.g. "example.com" for
 * "https://www.example.com/a/b"; null when it has no host.
 */
fun String.extractDomain(): String? =
    Uri.parse(if (contains("://")) this else "https://$this").host?.removePrefix("www.")?.takeIf { it.isNotEmpty() }
