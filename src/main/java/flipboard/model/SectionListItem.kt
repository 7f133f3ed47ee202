package flipboard.model

/**
 * One entry of a service's list of sections (a list, a feed or a folder of the user's account on
 * that service), as a service list screen shows it. [toString] gives the form that screen receives
 * in its intent and [parse] reads back.
 */
class SectionListItem(
    val remoteid: String,
    private val title: String?,
) {
    fun getTitle(): String? = title

    override fun toString(): String = if (title == null) remoteid else "$remoteid$SEPARATOR$title"

    companion object {
        private const val SEPARATOR = "\n"

        /** The item written by [toString]; null for an empty form. */
        @JvmStatic
        fun parse(form: String?): SectionListItem? {
            if (form.isNullOrEmpty()) return null
            val parts = form.split(SEPARATOR, limit = 2)
            return SectionListItem(parts[0], parts.getOrNull(1))
        }
    }
}
