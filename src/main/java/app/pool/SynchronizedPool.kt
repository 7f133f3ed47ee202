/*
 * SimplePool whose release and acquire run under one private lock, serialising calls made from
 * different threads.
 */
package app.pool

open class SynchronizedPool<T : Any>(maxPoolSize: Int) : SimplePool<T>(maxPoolSize) {
    private val lockObject = Any()

    override fun release(instance: T): Boolean = synchronized(lockObject) { super.release(instance) }
    override fun acquire(): T? = synchronized(lockObject) { super.acquire() }
}
