/*
 * Contract for pools that hand out and take back reusable instances.
 */
package app.pool

interface InstancePool<T : Any> {
    fun release(instance: T): Boolean
    fun acquire(): T?
}
