package flipboard.abtest

/**
 * Which side of the server's A/B tests this user is on, read from the groups the server put the
 * user in ([AbTestCache]): a user in an experiment's group 0 (control), or in none of its groups,
 * sees the app as it was; any other group sees the tested change.
 */
object AbTestHelper {
    /** The experiment that titles the home carousel's last page "Find more topics". */
    const val MORE_TOPICS_TITLE_EXPERIMENT = "more_topics_title"

    /** The group the server put the user in for [experimentId], or null when none. */
    @JvmStatic
    fun groupOf(experimentId: String): String? =
        AbTestCache.getExperiments()
            .firstOrNull { it.substringBeforeLast('_') == experimentId }
            ?.substringAfterLast('_')

    /** True when the user is in a test group (not control) of [experimentId]. */
    @JvmStatic
    fun isInTestGroup(experimentId: String): Boolean = groupOf(experimentId).let { it != null && it != "0" }

    @JvmStatic
    fun isMoreTopicsTitleEnabled(): Boolean = isInTestGroup(MORE_TOPICS_TITLE_EXPERIMENT)
}
