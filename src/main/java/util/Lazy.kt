package util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that creates the delegate it hands on to only on the first read or write,
 * so a preference-backed property costs nothing until it is used: `var x: String? by Lazy { prefs.stringPreference("x") }`.
 * It is made again for a new instance of the app (whose preferences it then reads).
 */
class Lazy<T>(private val factory: () -> ReadWriteProperty<Any?, T>) : ReadWriteProperty<Any?, T> {

    private var owner: Any? = null
    private var current: ReadWriteProperty<Any?, T>? = null

    private val delegate: ReadWriteProperty<Any?, T>
        get() = synchronized(this) {
            val app = flipboard.service.FlipboardManager.instanceOrNull
            current?.takeIf { owner === app } ?: factory().also { current = it; owner = app }
        }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
}
