package persistent.sets

import kotlinx.collections.immutable.persistentSetOf
import persistent.collections.MutablePersistentSet
import kotlinx.collections.immutable.PersistentSet as LibrarySet

/**
 * The persistent set: each change returns a new set and leaves this one as it was. Backed by
 * kotlinx.collections.immutable's set (elements keep their insertion order).
 */
class PersistentSetImpl<E> private constructor(private val set: LibrarySet<E>) : Set<E> by set, MutablePersistentSet<E> {

    override fun add(element: E): MutablePersistentSet<E> = PersistentSetImpl(set.add(element))

    override fun remove(element: E): MutablePersistentSet<E> = PersistentSetImpl(set.remove(element))

    override fun addAll(elements: Collection<E>): MutablePersistentSet<E> = PersistentSetImpl(set.addAll(elements))

    override fun removeAll(elements: Collection<E>): MutablePersistentSet<E> = PersistentSetImpl(set.removeAll(elements))

    override fun builder(): MutablePersistentSet.PersistentSetBuilder<E> = Builder(set.builder())

    override fun equals(other: Any?): Boolean = set == other

    override fun hashCode(): Int = set.hashCode()

    override fun toString(): String = set.toString()

    private class Builder<E>(private val edits: LibrarySet.Builder<E>) :
        MutableSet<E> by edits, MutablePersistentSet.PersistentSetBuilder<E> {
        override fun build(): MutablePersistentSet<E> = PersistentSetImpl(edits.build())
    }

    companion object {
        private val EMPTY = PersistentSetImpl<Any?>(persistentSetOf())

        @Suppress("UNCHECKED_CAST")
        fun <E> emptyOf(): MutablePersistentSet<E> = EMPTY as MutablePersistentSet<E>
    }
}
