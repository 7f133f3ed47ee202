/*
 * Wraps an atomic reference to an optional Session; currentSession reads the held session's value,
 * and is null when no session is held.
 */
package app.core

import java.util.concurrent.atomic.AtomicReference

@JvmInline
value class SessionHolder<T> private constructor(
    private val currentSessionHolder: AtomicReference<Session<T>?>
) {
    constructor() : this(AtomicReference(null))

    val currentSession: T?
        get() = currentSessionHolder.get()?.value

    private class Session<T> {
        var value: T? = null
            private set
    }
}
