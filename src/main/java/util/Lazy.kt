package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that creates the delegate it hands on to only on the first read or write,
 * so a preference-backed property costs nothing until it is used: `var x: String? by Lazy { prefs.stringPreference("x") }`.
 */
class Lazy<T>(factory: () -> ReadWriteProperty<Any?, T>) : ReadWriteProperty<Any?, T> {

    private val delegate by lazy(factory)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
}
