/*
 * Contract that returns a value for a key, given a compute function to produce it.
 */
package app.concurrent

interface CacheLoader<K, V> {
    fun getOrCompute(key: K, compute: () -> V): V
}
