package share

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AlertDialog
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.InteractionType
import flipboard.service.FlapSettings
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Articles
import testing.ComposeNodes.waitFor

/**
 * Sharing an item from the article view's share action: the app's chooser lists the apps that take
 * a text, and picking the messaging app sends it the share text (as an SMS body too), with the
 * link the server made for the share.
 */
@RunWith(RobolectricTestRunner::class)
class ShareItemTest : DevServerTest() {

    @Test
    fun anItemIsSharedToTheMessagingAppWithTheServersLink() {
        val app = RuntimeEnvironment.getApplication()
        // The device's messaging app, which takes a shared text.
        val messaging = ComponentName(MESSAGING, "$MESSAGING.ShareActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(messaging)
        shadowOf(app.packageManager).addIntentFilterForActivity(messaging, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
        })
        Articles.signIn()
        val detail = Articles.open()

        detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).onCoreActionClick!!.invoke(InteractionType.SHARE, false, false)
        waitFor("the chooser") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, chooser.listView.adapter.count)
        chooser.listView.performItemClick(chooser.listView.adapter.getView(0, null, chooser.listView), 0, 0)

        waitFor("the messaging app's intent") { shadowOf(detail).peekNextStartedActivity()?.`package` == MESSAGING }
        val sent = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val text = sent.getStringExtra("sms_body")!!
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT))
        // The link in it is one the server made for this share (on the server's address).
        assertTrue(text, FlapSettings.flapBaseUrl() in text)
        // Shared from its topic, the story goes as the server's short link for it (not its own
        // address), beside the topic's link.
        val sourceURL = FlipboardManager.instance.currentUser.findSection(Articles.GARDENING)!!.findItem("item-1")!!.sourceURL!!
        val code = DevServer.edit { state -> state.shortLinks.entries.firstOrNull { it.value == sourceURL }?.key }
        assertTrue(text, "${FlapSettings.flapBaseUrl()}l/$code" in text)
        assertFalse(text, sourceURL in text)
        assertTrue(text, "${FlapSettings.flapBaseUrl()}section/" in text)
    }

    private companion object {
        const val MESSAGING = "com.google.android.apps.messaging"
    }
}
