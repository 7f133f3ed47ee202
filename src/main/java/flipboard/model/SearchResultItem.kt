package flipboard.model

/**
 * One search result: a section (topic, magazine, profile, ...) with the category it was found in.
 * [searchTerm] is the text a mention inserts, [userid] the user behind a profile result.
 */
class SearchResultItem {
    @JvmField var remoteid: String? = null
    @JvmField var title: String? = null
    @JvmField var feedType: String? = null
    @JvmField var category: String? = null
    @JvmField var categoryList: String? = null
    @JvmField var categoryTitle: String? = null
    @JvmField var searchTerm: String? = null
    @JvmField var userid: String? = null
    @JvmField var imageURL: String? = null
    /** A line under the title (e.g. what choosing the result does). */
    @JvmField var description: String? = null
    /** A magazine's author's name. */
    @JvmField var magazineAuthor: String? = null

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_LOADING = "loading"
    }
}
