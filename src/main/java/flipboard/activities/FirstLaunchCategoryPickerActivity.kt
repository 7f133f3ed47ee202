package flipboard.activities

/**
 * The tablet's first-launch screen (ActivityNavigator.createFirstLaunchIntent opens it on tablets,
 * the cover on phones): the topic picker under its own page name, whose chosen topics go on
 * through sign-in to the new user's sections as on phones.
 */
class FirstLaunchCategoryPickerActivity : TopicPickerActivity() {

    override fun getPageName(): String = "firstlaunch_category_picker"
}
