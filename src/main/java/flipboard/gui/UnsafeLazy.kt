/*
 * Property delegate that calls the initializer on first read and caches the result, even null, by
 * using a private sentinel; no lock guards that first call.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class UnsafeLazy<T, V>(private val initializer: (T, KProperty<*>) -> V) :
    ReadOnlyProperty<T, V> {
  private var cachedValue: Any? = UninitializedValue

  override fun getValue(thisRef: T, property: KProperty<*>): V {
    if (cachedValue == UninitializedValue) {
      @Suppress("UNCHECKED_CAST")
      cachedValue = initializer(thisRef, property)
    }

    @Suppress("UNCHECKED_CAST")
    return cachedValue as V
  }

  private object UninitializedValue
}
