/*
 * Top-level factories for empty persistent maps, lists and sets, each delegating to its
 * implementation; @JvmName gives the list factory its own JVM name.
 */
package persistent.collections

import persistent.lists.PersistentLists
import persistent.maps.PersistentMapImpl
import persistent.sets.PersistentSetImpl

internal fun <K, V> emptyMap(): PersistentMap<K, V> = PersistentMapImpl.emptyOf()
@JvmName("emptyPersistentList")
internal fun <E> emptyList(): MutablePersistentList<E> = PersistentLists.emptyOf()

internal fun <E> emptySet(): MutablePersistentSet<E> = PersistentSetImpl.emptyOf()
