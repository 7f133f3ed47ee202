package utilities

/** Adds [value] to [collection] unless it is null. */
fun <T : Any> addIfNotNull(collection: MutableCollection<T>, value: T?) {
    if (value != null) {
        collection.add(value)
    }
}
