package experiments

import flipboard.abtest.AbTestHelper

/**
 * The experiment that personalises a section on a screen of its own ([personalize.PersonalizeScreen])
 * instead of the customise sheet, on for users in its test group.
 */
object PersonalizationExperiment {
    const val EXPERIMENT_ID = "personalize_screen"

    @JvmStatic
    fun isEnabled(): Boolean = AbTestHelper.isInTestGroup(EXPERIMENT_ID)
}
