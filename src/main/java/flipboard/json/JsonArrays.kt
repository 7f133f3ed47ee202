package flipboard.json

/** Helpers for streamed JSON arrays. */
object JsonArrays {

    /** Reads every remaining element of [iterator] into a list and closes it. */
    @JvmStatic
    fun <T> readAll(iterator: JsonIterator<T>): List<T> = iterator.use { it.asSequence().toList() }
}
