package board

/**
 * A section offered for a board: its id and title, what kind of section it is ([sourceKind]: a
 * topic, a source's own topic, a feed) and its image.
 */
class TopicItem(
    val remoteId: String,
    val title: String,
    val sourceKind: SourceKind? = null,
    val image: TopicImage? = null,
) {
    /** The kinds by the server's names. */
    enum class SourceKind { topic, source, feed }

    class TopicImage(val url: String?)
}
