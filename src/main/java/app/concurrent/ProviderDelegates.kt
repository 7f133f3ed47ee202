/*
 * Lets both provider types back read-only delegated properties; each read invokes the provider
 * again and stores nothing.
 */
package app.concurrent

import kotlin.reflect.KProperty

/** Similar to creating a read-only variable. */
inline operator fun <T> ConditionalProvider<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return this.invoke()
}

inline operator fun <T> DeferredProvider<T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return this.invoke()
}
