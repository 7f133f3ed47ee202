package persistent.collections

/**
 * A [PersistentSet] whose add and remove operations return a [MutablePersistentSet] (the set twin
 * of [MutablePersistentList]); [builder] gives a [MutableSet] whose [PersistentSetBuilder.build]
 * returns one.
 */
interface MutablePersistentSet<E> : PersistentSet<E> {
    interface PersistentSetBuilder<E> : MutableSet<E> {
        fun build(): MutablePersistentSet<E>
    }

    fun add(element: E): MutablePersistentSet<E>

    fun remove(element: E): MutablePersistentSet<E>

    fun addAll(elements: Collection<E>): MutablePersistentSet<E>

    fun removeAll(elements: Collection<E>): MutablePersistentSet<E>

    fun builder(): PersistentSetBuilder<E>
}
