package util

/**
 * Returns the first element matching [predicate], or null when none does. With [remove] the
 * element found is also taken out of the list.
 */
fun <T> MutableList<T>.firstMatching(remove: Boolean = false, predicate: (T) -> Boolean): T? {
    val iterator = iterator()
    while (iterator.hasNext()) {
        val element = iterator.next()
        if (predicate(element)) {
            if (remove) {
                iterator.remove()
            }
            return element
        }
    }
    return null
}
