package persistent.collections

import persistent.internal.ListIndexChecks

/**
 * A read-only [List] that is also a [PersistentCollection].
 *
 * @param E the type of elements contained in the list.
 */
interface PersistentList<E> : List<E>, PersistentCollection<E> {

    /**
     * A view of the elements of [source] from [fromIndex] (inclusive) to [toIndex] (exclusive).
     */
    class PersistentSubList<E>(
        private val source: PersistentList<E>,
        private val fromIndex: Int,
        private val toIndex: Int,
    ) : AbstractList<E>(), PersistentList<E> {

        override var size: Int = 0
            private set

        /**
         * The range is checked against source.size; size is toIndex - fromIndex, e.g. 2 to 5 gives
         * 3.
         */
        init {
            ListIndexChecks.checkRangeIndexes(fromIndex, toIndex, source.size)
            size = toIndex - fromIndex
        }

        override fun subList(fromIndex: Int, toIndex: Int): PersistentList<E> {
            ListIndexChecks.checkRangeIndexes(fromIndex, toIndex, size)
            // Offsets map onto source, so a sublist of a sublist still reads source directly.
            return PersistentSubList(source, fromIndex + this.fromIndex, toIndex + this.fromIndex)
        }

        override fun get(index: Int): E {
            // Checked against this view's size, not the size of source.
            ListIndexChecks.checkElementIndex(index, size)
            return source[fromIndex + index]
        }
    }
}
