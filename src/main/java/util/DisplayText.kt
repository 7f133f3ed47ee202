package util

import androidx.core.text.HtmlCompat

private val HTML_MARKUP = Regex("<[a-zA-Z/!][^>]*>|&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+);")
private val SPACE_RUNS = Regex("[ \\t\\u00A0]+")

/**
 * Server text as it is shown: HTML tags removed and entities decoded ("Tom &amp; Jerry" gives
 * "Tom & Jerry"), runs of spaces collapsed to one, and trimmed. Line breaks are kept.
 */
fun String.toDisplayText(): String {
    val plain = if (HTML_MARKUP.containsMatchIn(this)) {
        HtmlCompat.fromHtml(replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    } else {
        this
    }
    return plain.replace(SPACE_RUNS, " ").trim()
}
