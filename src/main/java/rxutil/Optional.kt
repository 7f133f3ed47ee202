package rxutil

/**
 * A value that may be missing, for streams (RxJava items can't be null): `Optional(null)` stands
 * for "no value".
 */
class Optional<T>(private val value: T?) {

    /** The value, or null when there is none. */
    fun get(): T? = value

    fun isPresent(): Boolean = value != null

    override fun equals(other: Any?): Boolean = other is Optional<*> && other.value == value

    override fun hashCode(): Int = value?.hashCode() ?: 0

    override fun toString(): String = if (value == null) "Optional.empty" else "Optional[$value]"
}
