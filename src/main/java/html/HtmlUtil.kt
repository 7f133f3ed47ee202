package html

import androidx.core.text.HtmlCompat

/**
 * HTML helpers for text that comes from the server with markup in it.
 */
object HtmlUtil {

    /**
     * The text of [html] without its tags: entities are decoded, embedded objects (images) are
     * dropped, and surrounding whitespace is trimmed.
     */
    @JvmStatic
    fun stripHtml(html: String): String {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .replace(OBJECT_REPLACEMENT, "")
            .trim()
    }

    private const val OBJECT_REPLACEMENT = "\uFFFC"
}
