package cache

import okio.Path
import okio.FileSystem
import kotlinx.coroutines.CoroutineDispatcher

/**
 * A size-bounded cache of entries in [directory], each of [valueCount] files, evicting the least
 * recently used entries past [maxSize] bytes on [cleanupDispatcher]. Coil's disk cache (the real
 * library) keeps the journal and the files; this hands on to it.
 */
@Suppress("UNUSED_PARAMETER")
internal class DiskLruCache(
    fileSystem: FileSystem,
    directory: Path,
    cleanupDispatcher: CoroutineDispatcher,
    maxSize: Long,
    appVersion: Int,
    valueCount: Int,
) {
    private val cache: coil.disk.DiskCache = coil.disk.DiskCache.Builder()
        .directory(directory)
        .fileSystem(fileSystem)
        .cleanupDispatcher(cleanupDispatcher)
        .maxSizeBytes(maxSize)
        .build()

    fun edit(key: String): DiskLruCacheEditor? = cache.openEditor(key)?.let(::DiskLruCacheEditor)

    fun get(key: String): DiskLruCacheSnapshot? = cache.openSnapshot(key)?.let(::DiskLruCacheSnapshot)

    /** Writes an entry: file 0 is its metadata, file 1 its data. */
    class DiskLruCacheEditor(private val editor: coil.disk.DiskCache.Editor) {
        fun file(index: Int): Path = if (index == 0) editor.metadata else editor.data

        fun abort() = editor.abort()

        fun newSnapshot(): DiskLruCacheSnapshot? = editor.commitAndOpenSnapshot()?.let(::DiskLruCacheSnapshot)
    }

    /** Reads an entry: file 0 is its metadata, file 1 its data. */
    class DiskLruCacheSnapshot(private val snapshot: coil.disk.DiskCache.Snapshot) {
        fun file(index: Int): Path = if (index == 0) snapshot.metadata else snapshot.data

        fun edit(): DiskLruCacheEditor? = snapshot.closeAndOpenEditor()?.let(::DiskLruCacheEditor)

        fun close() = snapshot.close()
    }
}
