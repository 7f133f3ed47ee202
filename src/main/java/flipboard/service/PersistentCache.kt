package flipboard.service

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Items kept on the device for reading without the network, one file each under the app's cache
 * directory (which the system may clear). [store] writes off the main thread.
 */
class PersistentCache(context: Context) {

    private val directory = File(context.cacheDir, "items")

    /** Writes [entries] (key to content), each replacing what was kept under its key. */
    fun store(entries: Map<String, String>) {
        if (entries.isEmpty()) return
        io.reactivex.rxjava3.schedulers.Schedulers.io().scheduleDirect {
            directory.mkdirs()
            entries.forEach { (key, value) -> runCatching { fileFor(key).writeText(value) } }
        }
    }

    /** What is kept under [key]; null when nothing is. */
    fun load(key: String): String? = fileFor(key).takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return File(directory, digest.joinToString("") { "%02x".format(it) })
    }
}
