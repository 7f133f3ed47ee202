package flipboard.abtest

/**
 * The experiment that points new home users at the search for more topics (a tooltip on the
 * home carousel), on for users in its test group ([AbTestHelper]).
 */
object SearchMoreTopicsExperiment {
    const val EXPERIMENT_ID = "search_more_topics"

    @JvmStatic
    fun isEnabled(): Boolean = AbTestHelper.isInTestGroup(EXPERIMENT_ID)
}
