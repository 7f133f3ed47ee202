package cache

import okio.Path
import fe.h_2
import okio.FileSystem
import kotlinx.coroutines.CoroutineDispatcher

/**
 * A wrapper around [DiskLruCache] which manages a single file based cache.
 *
 * Each entry holds its metadata at index 0 and its data at index 1.
 *
 * @param maxSize The maximum number of bytes this cache should use to store.
 * @param directory The directory where cached files will be saved.
 * @param fileSystem The [File system][FileSystem] that will be
 *   accessed.
 * @param cleanupDispatcher The dispatcher used for cleaning up
 *   the disk.
 */
internal class DiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    cleanupDispatcher: CoroutineDispatcher,
) : Cache {
    /**
     * The final argument, 2, matches the two file indices every entry uses: 0 for metadata and 1
     * for data.
     */
    private val cache = DiskLruCache(
        fileSystem,
        directory,
        cleanupDispatcher,
        maxSize,
        1,
        2
    )

    /**
     * Hashes [key] into the key used by the underlying cache.
     */
    private fun hashKey(key: String) = h_2.d.d(key).F().p()

    /**
     * Both edit and getSnapshot hash the caller's key the same way, so an entry written through
     * edit is found by getSnapshot. A null from the underlying cache is returned as null.
     */
    override fun edit(key: String): Cache.CacheEditor? = cache.edit(hashKey(key))?.let(::DiskCacheEditor)

    override fun getSnapshot(key: String): Cache.CacheSnapshot? = cache.get(hashKey(key))?.let(::DiskCacheSnapshot)

    private class DiskCacheEditor(
        private val editor: DiskLruCache.DiskLruCacheEditor
    ) : Cache.CacheEditor {
        override val metadata: Path
            get() = editor.file(0)

        override val data: Path
            get() = editor.file(1)

        override fun abort() = editor.abort()

        // Null when the underlying editor yields no snapshot.
        override fun newSnapshot() = editor.newSnapshot()?.let(::DiskCacheSnapshot)
    }

    private class DiskCacheSnapshot(
        private val snapshot: DiskLruCache.DiskLruCacheSnapshot
    ) : Cache.CacheSnapshot {
        override val metadata: Path
            get() = snapshot.file(0)

        override val data: Path
            get() = snapshot.file(1)

        /**
         * Opens an editor on this snapshot's entry; null passes through unchanged.
         */
        override val editor: DiskCacheEditor?
            get() = snapshot.edit()?.let(::DiskCacheEditor)

        override fun close() = snapshot.close()
    }

    companion object{
    }
}
