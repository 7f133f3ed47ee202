/*
 * Describes one selectable feed source; two sources count as equal when their remote ids match
 * after an "auth/" prefix is added to any id that lacks it.
 */
package customfeed

open class FeedSource(
    val remoteId: String,
    val title: String,
    val imageUrl: String?,
    val sourceType: FeedSourceType,
    val author: String? = null,
    val metricsDisplay: String? = null,
    var selected: Boolean = false
) {
    // Ids with and without the "auth/" prefix refer to the same source.
    private fun withAuthPrefix(originalRemoteId: String) =
        if (originalRemoteId.startsWith("auth/")) originalRemoteId else "auth/$originalRemoteId"

    /**
     * Hashes the prefixed id so that equal sources, such as "abc" and "auth/abc", share a hash
     * code.
     */
    override fun hashCode() = withAuthPrefix(remoteId).hashCode()

    fun matchesRemoteId(remoteIdComparison: String) =
        withAuthPrefix(remoteId) == withAuthPrefix(remoteIdComparison)

    /**
     * Only the remote id is compared; title, type and selected play no part.
     */
    override fun equals(other: Any?) =
        if (other is FeedSource) matchesRemoteId(other.remoteId) else false

    companion object {
        fun buildTopicId(sourceDomain: String) = "flipboard/topic%2Fs:$sourceDomain"
        /**
         * Both buildTopicId and isTopicId use the same literal prefix, so any id built here passes
         * isTopicId.
         */
        fun isTopicId(id: String?) = id != null && id.startsWith("flipboard/topic%2Fs:")
        fun isRssId(id: String?) = id != null && id.startsWith("flan/rss")
    }
}
