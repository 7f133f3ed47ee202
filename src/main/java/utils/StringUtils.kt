package utils

/** Null-safe string checks for Java and Kotlin callers. */
object StringUtils {

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    @JvmStatic
    fun nullIfEmpty(text: String?): String? = text?.ifEmpty { null }
}
