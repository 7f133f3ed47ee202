package util

/** Adds [item] to [collection] when it is not null. */
fun <T : Any> addIfNotNull(collection: MutableCollection<T>, item: T?) {
    if (item != null) {
        collection.add(item)
    }
}
