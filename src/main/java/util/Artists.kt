package util

import android.util.Patterns

/** Finds what a text points to. */
object Artists {
    /** The web addresses written in [text] from position [start] on, in order; empty when none. */
    @JvmStatic
    fun findLinks(text: CharSequence, start: Int): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val links = ArrayList<String>()
        var from = start
        while (from <= text.length && matcher.find(from)) {
            links.add(matcher.group())
            from = matcher.end()
        }
        return links
    }
}
