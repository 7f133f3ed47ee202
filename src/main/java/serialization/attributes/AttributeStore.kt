/*
 * Caches values in two levels, first by serial descriptor and then by Key; a lookup with a
 * different Key instance misses, because Key keeps default identity equality.
 */
package serialization.attributes

import kotlinx.serialization.descriptors.SerialDescriptor

/***
 * Caches values per [SerialDescriptor] and typed [Key].
 */
@Suppress("UNCHECKED_CAST")
class AttributeStore {

    private val store: MutableMap<SerialDescriptor, MutableMap<Key<Any>, Any>> = createMapForCache(16)

    operator fun <T : Any> get(
        descriptor: SerialDescriptor,
        key: Key<T>,
    ): T? =
        store[descriptor]?.get(key as Key<Any>) as? T?

    fun <T : Any> getOrPut(
        descriptor: SerialDescriptor,
        key: Key<T>,
        defaultValue: () -> T
    ): T = get(descriptor, key) ?: defaultValue().also {
        this.put(descriptor, key, it)
    }

    fun <T : Any> put(
        descriptor: SerialDescriptor,
        key: Key<T>,
        value: T
    ) {
        store.getOrPut(descriptor) { createMapForCache(2) }[key as Key<Any>] = value as Any
    }

    /***
     * Typed key of a cached value.
     */
    class Key<T>
}
