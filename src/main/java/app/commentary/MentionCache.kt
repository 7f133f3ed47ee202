package app.commentary

import androidx.collection.LruCache
import model.CommentaryMention as MentionsString

/** A global cache (i.e. mutable static field) of mentions strings, keyed by id. */
object MentionCache {
    /**
     * Holds at most 10 entries; the least recently used is dropped first.
     */
    private val mentionsById = LruCache<String, MentionsString>(10)

    fun putMentions(id: String, mentionsString: MentionsString) {
        mentionsById.put(id, mentionsString)
    }

    fun getMentions(id: String): MentionsString {
        // An unknown or evicted id gives an empty MentionsString, never null.
        return mentionsById.get(id) ?: MentionsString()
    }

    fun evict(id: String) {
        mentionsById.remove(id)
    }
}
