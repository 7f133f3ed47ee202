/*
 * Coroutine context element carrying a ratio; every implementation reports the one companion key.
 */
package app.core

import kotlin.coroutines.CoroutineContext

interface ContextElement : CoroutineContext.Element {
    val ratio: Float

    override val key: CoroutineContext.Key<*>
        get() = KeyAccess.getKey(this)

    companion object ContextKey : CoroutineContext.Key<ContextElement>
}
