package cache

import okio.Path
import okio.FileSystem

/**
 * A file-based cache: each entry is a pair of files (its metadata and its data) in [fileSystem],
 * written through an editor and read through a snapshot.
 */
internal interface Cache {
    val fileSystem: FileSystem

    /** An editor for the entry [key]; null when the entry is being edited already. */
    fun edit(key: String): CacheEditor?

    /** A snapshot of the entry [key]; null when there is none. */
    fun getSnapshot(key: String): CacheSnapshot?

    interface CacheEditor {
        val metadata: Path
        val data: Path

        /** Drops what was written. */
        fun abort()

        /** Commits what was written and opens a snapshot of it; null when the commit failed. */
        fun newSnapshot(): CacheSnapshot?
    }

    interface CacheSnapshot {
        val metadata: Path
        val data: Path

        /** Closes this snapshot and opens an editor on its entry; null when it is being edited. */
        val editor: CacheEditor?

        fun close()
    }
}
