package app.concurrent

/** A store of values of type [V] kept per key of type [K] (as [CacheFactory.newMap] makes one). */
interface ActivityRepository<K, V>
