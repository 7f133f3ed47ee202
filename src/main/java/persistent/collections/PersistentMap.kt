package persistent.collections

/**
 * A read-only [Map] that can be turned into a [PersistentMapBuilder].
 *
 * @param K the type of keys contained in the map.
 * @param V the type of values contained in the map.
 */
interface PersistentMap<K, V> : Map<K, V> {

    /**
     * Returns this persistent map as a [PersistentMapBuilder].
     */
    fun builder(): PersistentMapBuilder<K, V>

    /**
     * A mutable map interface for building a persistent map.
     */
    interface PersistentMapBuilder<K, V> : MutableMap<K, V> {
        /**
         * Constructs the persistent map with any applied modifications.
         */
        fun build(): PersistentMap<K, V>
    }
}
