package flipboard.model

/**
 * A count shown on a profile or a section, e.g. followers or articles.
 */
data class Metric(
    /** E.g. "follower", "articles". */
    val type: String = "",
    /** The count as the server formats it for display. */
    val value: String = "",
    /** The count as a number. */
    val raw: Int = 0
)
