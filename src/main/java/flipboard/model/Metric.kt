package flipboard.model

/**
 * A count shown on a profile or a section, e.g. followers or articles.
 */
data class Metric(
    /** E.g. "follower", "articles". */
    val type: String? = null,
    /** The count as the server formats it for display. */
    val value: String? = null,
    /** The count as a number. */
    val raw: Int = 0
)
