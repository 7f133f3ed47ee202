package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rxutil.applySchedulers

/**
 * Deletes the custom feed [section] (known to the server as [customFeedId]): once the server
 * deleted it the user stops following it; the delete is logged as an edit (succeeded or failed)
 * and a failure shows the delete-failed message.
 */
fun deleteCustomFeed(
    section: Section, activity: FlipboardActivity, customFeedId: String,
    navMethod: UsageEvent.MethodEventData, navFrom: String,
) {
    FlipboardManager.instance.userService.getApiService().deleteBoards(listOf(customFeedId))
        .applySchedulers()
        .subscribe({ response ->
            if (response.success) {
                FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom)
                submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
            } else {
                submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                showDeleteFailedToast(activity)
            }
        }, {
            submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
            showDeleteFailedToast(activity)
        })
}
