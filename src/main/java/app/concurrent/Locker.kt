package app.concurrent

/**
 * A lock for single threaded access, optionally cancellable
 * when created through [Factory.create].
 */
interface Locker {

    /**
     * Acquires the lock. A cancellable lock runs its cancellation check
     * while waiting and passes an [InterruptedException] to its handler.
     */
    fun lock()

    /**
     * With the default ReentrantLock, only the holding thread may unlock; otherwise it throws
     * IllegalMonitorStateException.
     */
    fun unlock()

    companion object Factory {

        // Both arguments must be non-null to get a cancellable lock; if either is null, a plain
        // ReentrantLock-backed DelegatingLock is returned.
        fun create(
            checkCancelled: (Runnable?),
            interruptedExceptionHandler: ((InterruptedException) -> Unit)?
        ): DelegatingLock =
            if (checkCancelled != null && interruptedExceptionHandler != null) {
                CancellableLock(
                    checkCancelled,
                    interruptedExceptionHandler
                )
            } else {
                DelegatingLock()
            }
    }
}
