package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A read-write property whose first value comes from [initializer], run on the first read. A
 * write before that read replaces the value and the initializer never runs.
 */
class LazyDelegate<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
