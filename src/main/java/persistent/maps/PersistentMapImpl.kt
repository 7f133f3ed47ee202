package persistent.maps

import kotlinx.collections.immutable.persistentMapOf
import persistent.collections.PersistentMap
import kotlinx.collections.immutable.PersistentMap as LibraryMap

/**
 * The persistent map: read-only; its [builder] edits a copy and builds a new map, leaving this
 * one as it was. Backed by kotlinx.collections.immutable's map (keys keep their insertion order).
 */
class PersistentMapImpl<K, V> private constructor(private val map: LibraryMap<K, V>) : Map<K, V> by map, PersistentMap<K, V> {

    override fun builder(): PersistentMap.PersistentMapBuilder<K, V> = Builder(map.builder())

    override fun equals(other: Any?): Boolean = map == other

    override fun hashCode(): Int = map.hashCode()

    override fun toString(): String = map.toString()

    private class Builder<K, V>(private val edits: LibraryMap.Builder<K, V>) :
        MutableMap<K, V> by edits, PersistentMap.PersistentMapBuilder<K, V> {
        override fun build(): PersistentMap<K, V> = PersistentMapImpl(edits.build())
    }

    companion object {
        private val EMPTY = PersistentMapImpl<Any?, Any?>(persistentMapOf())

        @Suppress("UNCHECKED_CAST")
        fun <K, V> emptyOf(): PersistentMap<K, V> = EMPTY as PersistentMap<K, V>
    }
}
