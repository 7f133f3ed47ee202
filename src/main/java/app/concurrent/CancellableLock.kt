/*
 * Wraps a Lock so that waiting to acquire it is split into timed attempts, with a cancellation
 * check between them, and an interruption goes to a handler instead of propagating.
 */
package app.concurrent

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

internal class CancellableLock(
    lock: Lock,
    private val checkCancelled: Runnable,
    private val interruptedExceptionHandler: (InterruptedException) -> Unit
) : DelegatingLock(lock) {

    constructor(
        checkCancelled: Runnable,
        interruptedExceptionHandler: (InterruptedException) -> Unit
    ) : this(ReentrantLock(), checkCancelled, interruptedExceptionHandler)


    override fun lock() {
        try {
            // Each failed 50 ms attempt runs checkCancelled; on interrupt the handler runs and
            // lock() returns without holding the lock.
            while (!delegate.tryLock(50, TimeUnit.MILLISECONDS)) {
                checkCancelled.run()
            }
        } catch (e: InterruptedException) {
            interruptedExceptionHandler.invoke(e)
        }
    }
}
