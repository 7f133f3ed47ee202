package flipboard.activities

import ads.FirstLaunchHelper2
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager

/**
 * The tablet's first-launch screen (ActivityNavigator.createFirstLaunchIntent opens it on tablets,
 * the cover on phones): the topic picker under its own page name. Continuing starts the tablet's
 * first launch ([FirstLaunchHelper2.startFirstLaunch]): the chosen topics, with the first-launch
 * configuration's defaults, become the new user's sections and the tablet's table of contents opens.
 */
class FirstLaunchCategoryPickerActivity : TopicPickerActivity() {

    override fun getPageName(): String = "firstlaunch_category_picker"

    override fun continueWithTopics() {
        FlipboardManager.instance.firstRunSections.apply {
            clear()
            viewModel.selectedTopics.values.forEach { topic ->
                add(FirstRunSection(topic.remoteid, topic.title, topic.feedType, topic.service, topic.tileImage))
            }
        }
        FirstLaunchHelper2.startFirstLaunch(this)
    }
}
