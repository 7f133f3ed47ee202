package content

/**
 * The kinds of group item (by their groupType) shown as one view of their own on a page, rather
 * than split into pages of their items: a list of topics or magazines to follow.
 */
object SpecialGroupType {
    const val RECOMMENDED_TOPICS = "recommendedTopics"
    const val RECOMMENDED_MAGAZINES = "recommendedMagazines"

    private val special = setOf(RECOMMENDED_TOPICS, RECOMMENDED_MAGAZINES)

    @JvmStatic
    fun isSpecial(groupType: String?): Boolean = groupType in special
}
