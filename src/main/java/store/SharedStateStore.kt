package store

/**
 * State the magazine screens' view models share while the app runs: values by key, kept in
 * memory (the app holds one store).
 */
class SharedStateStore {
    private val values = HashMap<String, Any?>()

    @Synchronized
    operator fun get(key: String): Any? = values[key]

    @Synchronized
    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    @Synchronized
    fun remove(key: String): Any? = values.remove(key)
}
