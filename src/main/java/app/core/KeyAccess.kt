/*
 * Supplies the shared companion key that each ContextElement reports as its own key.
 */
package app.core

import kotlin.coroutines.CoroutineContext

object KeyAccess {
    @JvmStatic
    fun getKey(contextElement: ContextElement): CoroutineContext.Key<*> = ContextElement.ContextKey
}
