package rss

/** An RSS feed the server follows for the user: its section id, its title and image. */
data class RssFeed(
    @com.google.gson.annotations.SerializedName("remoteid") val remoteId: String = "",
    val title: String = "",
    val image: RssImage? = null,
) {
    class RssImage(val url: String? = null)
}
