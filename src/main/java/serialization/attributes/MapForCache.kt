package serialization.attributes

import java.util.concurrent.ConcurrentHashMap

/** A map for a cache that several threads may read and fill at once, sized for [initialCapacity] entries. */
internal fun <K, V> createMapForCache(initialCapacity: Int): MutableMap<K, V> = ConcurrentHashMap(initialCapacity)
