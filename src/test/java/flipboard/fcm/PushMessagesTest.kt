package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.EntryActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The push service as the manifest registers it: a new token reaches the stand-in server for the
 * current user; a message posts the notification its data describes, and one for another user is
 * dropped.
 */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest : DevServerTest() {

    /**
     * Every notification posted to the application's NotificationManager so far, as the shadow
     * records it.
     */
    private fun notifications() = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    /**
     * RemoteMessage.Builder needs a destination address; the tests vary only the data map.
     */
    private fun message(data: Map<String, String>) = RemoteMessage.Builder("app@fcm.example").setData(data).build()

    @Test
    fun newTokenIsRegisteredWithTheServer() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onNewToken("device-token-42")

        val uid = FlipboardManager.instance.currentUser.uid
        // Reads the current user's tokens from the server state; comparing the whole list at the
        // end also fails if the same token is registered twice.
        fun registered() = DevServer.edit { it.pushTokens[uid].orEmpty().toList() }
        idleUntil(30_000) { "device-token-42" in registered() }
        assertEquals(listOf("device-token-42"), registered())
    }

    @Test
    fun messagePostsTheNotificationItsDataAsksFor() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(message(mapOf(
            "alert" to "Owen Marsh liked your post",
            "actionURL" to "flipboard://showNotifications?tab=conversations",
            "usage_event_type" to "fl.soc.like",
            "group" to """{"type": "like", "actor": {"uid": 1002, "name": "Owen Marsh"}}""",
        )))
        // For someone else than the one signed in here: not shown.
        service.onMessageReceived(message(mapOf("uid" to "1003", "alert" to "Ruth Calder commented")))
        // Waits only until something shows; single() below then fails if the other user's message
        // was posted too.
        idleUntil { notifications().isNotEmpty() }

        val shown = notifications().single()
        // The title is expected to be the actor's name from the group JSON, and the text the alert
        // itself.
        assertEquals("Owen Marsh", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Owen Marsh liked your post", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun tappedNotificationOpensWhatItsLinkNamesAndAnUnreadableMessagePostsNothing() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        // The group value is not valid JSON, so this message is expected to post nothing, while
        // the next one, which has no group, posts normally.
        service.onMessageReceived(message(mapOf("alert" to "unreadable", "group" to "{oops")))
        service.onMessageReceived(message(mapOf(
            "alert" to "Ruth Calder commented on your post",
            "actionURL" to "flipboard://showNotifications?tab=conversations",
        )))
        idleUntil { notifications().isNotEmpty() }

        // The tap's intent goes to the activity of the manifest's filter for the app's links, which opens home's notifications.
        val open = shadowOf(notifications().single().contentIntent).savedIntent
        val app = RuntimeEnvironment.getApplication()
        // Resolving through the package manager checks the manifest's filters, not only a
        // component set on the intent.
        assertEquals(EntryActivity::class.java.name, app.packageManager.resolveActivity(open, 0)?.activityInfo?.name)
        val entry = Robolectric.buildActivity(EntryActivity::class.java, open).setup().get()
        val home = shadowOf(entry).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, home.component?.className)
        // The action URL's tab query parameter, tab=conversations, arrives as this extra on the
        // home intent.
        assertEquals("conversations", home.getStringExtra("extra_target_sub_tab_id"))
    }
}
