package persistent.lists

import kotlinx.collections.immutable.persistentListOf
import persistent.collections.MutablePersistentList
import persistent.collections.PersistentList
import kotlinx.collections.immutable.PersistentList as LibraryList

/**
 * The persistent list: each change returns a new list and leaves this one as it was. Backed by
 * kotlinx.collections.immutable's list, which shares the unchanged parts between versions.
 */
class PersistentLists<E> private constructor(private val list: LibraryList<E>) : AbstractList<E>(), MutablePersistentList<E> {

    override val size: Int get() = list.size

    override fun get(index: Int): E = list[index]

    override fun add(element: E): MutablePersistentList<E> = PersistentLists(list.add(element))

    override fun add(index: Int, element: E): MutablePersistentList<E> = PersistentLists(list.add(index, element))

    override fun addAll(elements: Collection<E>): MutablePersistentList<E> = PersistentLists(list.addAll(elements))

    override fun remove(element: E): MutablePersistentList<E> = PersistentLists(list.remove(element))

    override fun removeAll(elements: Collection<E>): MutablePersistentList<E> = PersistentLists(list.removeAll(elements))

    override fun removeAt(index: Int): MutablePersistentList<E> = PersistentLists(list.removeAt(index))

    override fun set(index: Int, element: E): MutablePersistentList<E> = PersistentLists(list.set(index, element))

    override fun filter(predicate: (E) -> Boolean): MutablePersistentList<E> = PersistentLists(list.removeAll { !predicate(it) })

    override fun subList(fromIndex: Int, toIndex: Int): PersistentList<E> = PersistentList.PersistentSubList(this, fromIndex, toIndex)

    override fun builder(): MutablePersistentList.PersistentListBuilder<E> = Builder(list.builder())

    private class Builder<E>(private val edits: LibraryList.Builder<E>) :
        MutableList<E> by edits, MutablePersistentList.PersistentListBuilder<E> {
        override fun build(): MutablePersistentList<E> = PersistentLists(edits.build())
    }

    companion object {
        private val EMPTY = PersistentLists<Any?>(persistentListOf())

        @Suppress("UNCHECKED_CAST")
        fun <E> emptyOf(): MutablePersistentList<E> = EMPTY as MutablePersistentList<E>
    }
}
