package app.concurrent

/**
 * A factory for computed values, loaders, maps, mappers and predicates.
 */
interface CacheFactory {
    /**
     * Loads a value of type [T] with [compute].
     */
    fun <T> load(compute: () -> T): T

    /**
     * Returns a CacheLoader; each getOrCompute call supplies its own compute for the key.
     */
    fun <K, V> newLoader(): CacheLoader<K, V>

    /**
     * Returns an ActivityRepository keyed by K with values of type V.
     */
    fun <K, V> newMap(): ActivityRepository<K, V>

    /**
     * Creates a [ConditionalProvider] from [initializer] and an [initialValue].
     */
    fun <T> newStateWith(initializer: () -> T, initialValue: T): ConditionalProvider<T>

    /**
     * Creates a [ConditionalProvider] whose value comes from [update].
     */
    fun <T : Any> newState(update: () -> T?): ConditionalProvider<T>

    /**
     * Provides a value when accessed.
     * A property can be delegated to read back
     * the provided value.
     *
     * ```
     * val myV by cacheFactory.newDeferred {[...]}
     * ```
     */
    fun <T> newDeferred(initializer: () -> T): DeferredProvider<T>

    /**
     * Constructs a [ConditionalProvider] from [initializer],
     * a [fallback] that takes a flag, and an [onUpdated] listener for the value.
     */
    fun <T> newStateWithListener(
        initializer: () -> T,
        fallback: (Boolean) -> T,
        onUpdated: (T) -> Unit
    ): ConditionalProvider<T>

    /**
     * Creates a value mapper which computes the value
     * of type [R] from a given key.
     */
    fun <P, R> newMapper(compute: (P) -> R): ValueMapper<P, R>

    /**
     * Creates a [MapPredicate] from [predicate].
     */
    fun <P, R> newPredicate(predicate: (P) -> R): MapPredicate<P, R>
}
