/*
 * Kind of a feed source, chosen from a type string and, for topic and feed types, also from the
 * form of the id.
 */
package customfeed

enum class FeedSourceType {
    Unknown,
    Topic,
    Domain,
    Magazine,
    Profile,
    RssFeed,
    Source;

    companion object {
        fun fromTypeString(string: String?, id: String?): FeedSourceType {
            if (string == null) {
                return Unknown
            }
            // For example, "topic" with an id that passes isTopicId gives Domain, while "feed"
            // with a non-RSS id gives Unknown, as does any unlisted string.
            return when (string) {
                "topic" -> if (FeedSource.isTopicId(id)) Domain else Topic
                "magazine" -> Magazine
                "source" -> Source
                "profile" -> Profile
                "feed" -> if (FeedSource.isRssId(id)) RssFeed else Unknown
                "rss" -> RssFeed
                else -> Unknown
            }
        }
    }
}
