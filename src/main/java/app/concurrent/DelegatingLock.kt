package app.concurrent

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A [Locker] that delegates locking and unlocking to a [Lock].
 */
open class DelegatingLock(private val lock: Lock = ReentrantLock()) : Locker {
    /**
     * Exposes the wrapped lock so subclasses can use calls such as tryLock.
     */
    protected val delegate: Lock get() = lock

    override fun lock() {
        lock.lock()
    }

    override fun unlock() {
        lock.unlock()
    }
}
