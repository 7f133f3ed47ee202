/*
 * Invoking with an index returns mapper applied to that element of items; an index outside the
 * list throws.
 */
package app.commentary

class MappedMentionItemAlt(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun mapMention(index: Int): Any? = mapper(items[index])
    override operator fun invoke(index: Int): Any? = mapMention(index)
}
