package util

/** This string, or null when it is empty or only whitespace. */
fun String.nullIfBlank(): String? = ifBlank { null }

/** This value as a screen shows it: the text itself, or a dash when there is none to show. */
fun String.displayValue(): String = ifBlank { "—" }
