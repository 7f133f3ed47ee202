package notifications

import flipboard.service.FlipboardManager
import flipboard.service.SessionUpdateEvent
import flipboard.service.User
import flipboard.util.Logger
import rxutil.applySchedulers

/**
 * The user's notifications as the home's tabs show them: how many are unread, from the server.
 * Each fetch is announced as a [SessionUpdateEvent] (the bottom navigation's dot follows it).
 */
class NotificationTabs {

    /** Unread notifications at the last fetch; 0 before any. */
    @Volatile
    var unreadCount: Int = 0
        private set

    /** Fetches the unread count for the user's account. */
    fun refreshUnreadCount() {
        FlipboardManager.instance.flapClient.getApiService().getUnreadCount("flipboard")
            .applySchedulers()
            .subscribe(
                { response ->
                    unreadCount = response.unreadCount
                    User.globalEventBus.post(SessionUpdateEvent())
                },
                { Logger.defaultLogger.warn("unread notifications not fetched: $it") }
            )
    }

    companion object {
        @JvmStatic
        val instance = NotificationTabs()
    }
}
