package experiments

import flipboard.abtest.AbTestHelper

/** The experiments the feeds ask about, each on for the users in its test group. */
object Experiments {

    /** One experiment, known to the server by [id]. */
    class Experiment(val id: String) {
        fun isEnabled(): Boolean = AbTestHelper.isInTestGroup(id)
    }

    /** Items of a vertical feed can be swiped away. */
    @JvmField
    val swipeToDismiss = Experiment("swipe_to_dismiss")
}
