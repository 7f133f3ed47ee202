package ui

import android.graphics.Color
import androidx.annotation.ColorInt

/** Colours sent by the server as text. */
object ColorParser {

    /**
     * The colour in [text] ("#RRGGBB", "#AARRGGBB", the same without '#', or a colour name such as
     * "red"), or null when it is missing or not a colour.
     */
    @JvmStatic
    @ColorInt
    fun parseColor(text: String?): Int? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val candidates = if (!value.startsWith("#") && (value.length == 6 || value.length == 8) &&
            value.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        ) listOf("#$value") else listOf(value)
        for (candidate in candidates) {
            try {
                return Color.parseColor(candidate)
            } catch (e: IllegalArgumentException) {
                // not a colour
            }
        }
        return null
    }
}
