package flipboard.extensions

import java.net.URLEncoder

/** The text URL-encoded (UTF-8) for a query or a form field. */
fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/**
 * Splits a user agent of the form "Name/Version (details)" into its version and its details;
 * each is null when missing.
 */
fun userAgentParts(userAgent: String?): Pair<String?, String?> {
    if (userAgent.isNullOrBlank()) return null to null
    val product = userAgent.substringBefore(' ')
    val version = product.substringAfter('/', "").takeIf { it.isNotEmpty() }
    val details = userAgent.substringAfter(' ', "").trim().removePrefix("(").removeSuffix(")").takeIf { it.isNotEmpty() }
    return version to details
}
