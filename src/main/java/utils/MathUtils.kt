package utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Locale

/** Small numeric, text and file helpers for Java and Kotlin callers. */
object MathUtils {

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** An unmodifiable list of [items]. */
    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    /** The text with its first letter upper-cased ("flipboard" gives "Flipboard"); null stays null. */
    @JvmStatic
    fun capitalize(text: String?): String? =
        text?.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

    /**
     * [value] as indented JSON: text is read as JSON, any other object is first written as JSON
     * (its fields); null stays null.
     */
    @JvmStatic
    fun prettyPrint(value: Any?): String? = when (value) {
        null -> null
        is String -> prettyPrint(value as String?)
        else -> prettyPrint(flipboard.json.JsonParser.toJson(value) as String?)
    }

    /** [json] indented two spaces a level, or null when it is neither a JSON object nor an array. */
    @JvmStatic
    fun prettyPrint(json: String?): String? {
        val text = json?.trim() ?: return null
        return try {
            when {
                text.startsWith("{") -> JSONObject(text).toString(2)
                text.startsWith("[") -> JSONArray(text).toString(2)
                else -> null
            }
        } catch (e: JSONException) {
            null
        }
    }

    /** Deletes [file] and, for a folder, everything in it; true when nothing is left. */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

    /** Closes [closeable], ignoring a failure to close. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing to do
        }
    }
}
