package persistent.collections

/**
 * A read-only [Collection] shared by the persistent list and set types.
 */
interface PersistentCollection<E> : Collection<E>
