package persistent.collections

/**
 * A read-only [Set] that is also a [PersistentCollection].
 *
 * @param E the type of elements contained in the set.
 */
interface PersistentSet<E> : Set<E>, PersistentCollection<E>
