/*
 * Subscribes an activity to user-wide events, keeps only AddToMagazineEvent and
 * SessionUpdateEvent, ties the stream to the activity through LifecycleBinder and routes it
 * through RxUtils.observeOnMain. An add-to-magazine event goes to galleNexFromRootTopic with the
 * event's section, root topic id and board title. A session update reads the unread count from
 * NotificationTabs and passes it to the callback.
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.galleNexFromRootTopic
import flipboard.service.AddToMagazineEvent
import flipboard.service.User
import flipboard.service.SessionUpdateEvent
import lifecycle.LifecycleBinder
import notifications.NotificationTabs
import util.RxUtils

object NotificationCountObserver {

    fun observe(activity: FlipboardActivity, onNotificationsCountChanged: (count: Int) -> Unit) {
        val events = User
            .globalEvents()
            .filter { it is AddToMagazineEvent || it is SessionUpdateEvent }
        RxUtils.observeOnMain(LifecycleBinder.bind(events, activity))
            .E { event ->
                when (event) {
                    is AddToMagazineEvent -> {
                        galleNexFromRootTopic(
                            activity,
                            event.section,
                            event.rootTopicId,
                            event.boardTitle
                        )
                    }

                    is SessionUpdateEvent -> {
                        val count = NotificationTabs.instance.unreadCount
                        onNotificationsCountChanged(count)
                    }
                }
            }
            .s0()
    }
}
