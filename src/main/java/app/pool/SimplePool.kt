/*
 * Fixed-capacity stack of reusable instances with no locking of its own: the last instance
 * released is the first one acquired.
 */
package app.pool

open class SimplePool<T : Any>(maxPoolSize: Int) : InstancePool<T> {
    /**
     * A size of zero or less throws IllegalArgumentException.
     */
    private val pool = arrayOfNulls<Any>(
        if (maxPoolSize > 0) maxPoolSize else throw IllegalArgumentException("The max pool size must be > 0")
    )
    private var size = 0

    private fun containsInstance(instance: T): Boolean {
        repeat(size) { index ->
            if (pool[index] === instance) return true
        }
        return false
    }

    /**
     * Releasing an instance that is already stored, compared by identity, throws; with maxPoolSize
     * 2, a third distinct release returns false and keeps nothing.
     */
    override fun release(instance: T): Boolean {
        if (containsInstance(instance)) throw IllegalStateException("Already in the pool!")
        val currentSize = size
        val poolReference = pool
        return if (currentSize < poolReference.size) {
            poolReference[currentSize] = instance
            size = currentSize + 1
            true
        } else false
    }

    override fun acquire(): T? {
        val currentSize = size
        return if (currentSize > 0) {
            val nextIndex = currentSize - 1
            val instance = pool[nextIndex] as T
            // Clearing the slot stops the pool from holding on to an instance it has handed out.
            pool[nextIndex] = null
            size--
            instance
        } else null
    }
}
