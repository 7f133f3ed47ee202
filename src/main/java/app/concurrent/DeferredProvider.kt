package app.concurrent

/**
 * Provides a value of type [T] when invoked.
 */
interface DeferredProvider<T> : () -> T
