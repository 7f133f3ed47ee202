package util

/** This string, or null when it is empty. */
fun String.nullIfEmpty(): String? = ifEmpty { null }

/** This collection, or null when it has no elements. */
fun <C : Collection<*>> C.nullIfEmpty(): C? = ifEmpty { null }
