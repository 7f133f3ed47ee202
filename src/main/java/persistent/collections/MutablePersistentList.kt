package persistent.collections

/**
 * A [PersistentList] whose add, remove and set operations return a [MutablePersistentList].
 *
 * [builder] gives a [MutableList] whose [PersistentListBuilder.build] returns a
 * [MutablePersistentList].
 */
interface MutablePersistentList<E> : PersistentList<E>, PersistentCollection<E> {
    /**
     * build returns the list holding the edits made through this MutableList.
     */
    interface PersistentListBuilder<E> : MutableList<E> {
        fun build(): MutablePersistentList<E>
    }

    /**
     * Changes are delivered as the returned MutablePersistentList; callers keep the return value.
     */
    fun removeAt(index: Int): MutablePersistentList<E>

    fun remove(element: E): MutablePersistentList<E>

    fun removeAll(elements: Collection<E>): MutablePersistentList<E>

    fun set(index: Int, element: E): MutablePersistentList<E>

    fun add(index: Int, element: E): MutablePersistentList<E>

    fun add(element: E): MutablePersistentList<E>

    fun addAll(elements: Collection<E>): MutablePersistentList<E>

    fun builder(): PersistentListBuilder<E>

    fun filter(predicate: (E) -> Boolean): MutablePersistentList<E>
}
