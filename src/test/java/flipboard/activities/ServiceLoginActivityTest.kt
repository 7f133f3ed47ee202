package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import ads.ActivityNavigator
import androidx.viewpager.widget.ViewPager
import app.commentary.CommentScreens
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.gui.board.CarouselAdapter
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import testing.ComposeNodes.texts
import testing.ComposeNodes.waitFor

/**
 * Logging in to another service as a user reaches it: Tessa comments on a status of that service in
 * Home Cooking (from its article view, on the comment screen), and the app opens the service's
 * login first (CommentaryViewModel, SocialHelper.loginToService); back logged in, the comment is
 * posted. A web login's page is the stand-in server's: the web view is played here by fetching it
 * and posting its form, and the page's answer comes back through the app's callback address
 * (flipboard://yoyo?json=…). A service whose login is the app's own form (the app's service list
 * marks Bluesky "native") signs in through the server's xauth login instead.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceLoginActivityTest : DevServerTest() {

    /** Tessa posts [text] on [itemId]'s comment screen: the screen, and the login it then opens for a result. */
    private fun commentOn(itemId: String, text: String): Pair<Activity, Intent> {
        val comments = openComments(itemId)
        CommentScreens.post(comments, text)
        waitFor("the service's login") { shadowOf(comments).peekNextStartedActivityForResult() != null }
        return comments to shadowOf(comments).nextStartedActivityForResult.intent
    }

    /** The login screen finished: its result goes back to the comment screen, which posts [text] on [itemId]. */
    private fun backToTheComment(comments: Activity, started: Intent, screen: Activity, itemId: String, text: String) {
        waitFor("the login done") { screen.isFinishing }
        shadowOf(comments).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitFor("the comment posted") { text in texts(comments) }
        assertEquals(listOf(text), DevServer.edit { state -> state.comments[itemId].orEmpty().map { it.get("text").asString } })
    }

    /** Posts the login page's form: the page's address it sends the browser to, else the page shown again. */
    private fun submit(page: String, username: String, password: String): String {
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use {
            it.write("username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray())
        }
        return connection.getHeaderField("Location") ?: connection.inputStream.bufferedReader().readText()
    }

    @Test
    fun webLoginComesBackThroughTheCallback() {
        val (comments, started) = commentOn("item-leaf-1", "Mine took a week")
        val screen = Robolectric.buildActivity(ServiceLoginActivity::class.java, started).setup().get()
        val web = screen.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        assertTrue(page, page.contains("v1/flipboard/serviceLogin/1001"))

        // A wrong password shows the page again; the right one sends the browser to the app's callback.
        assertTrue(submit(page, "tessa@leafstack.example", "oak-leaf").contains("not right"))
        val callback = submit(page, "tessa@leafstack.example", "fern-and-moss-4")
        assertTrue(callback, callback.startsWith("flipboard://yoyo?json="))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback))

        backToTheComment(comments, started, screen, "item-leaf-1", "Mine took a week")
        assertEquals("Tessa on Leafstack", FlipboardManager.instance.currentUser.findAccount("mastodon")!!.name)
        assertEquals("tessa@leafstack.example", DevServer.edit { it.users["1001"]!!.getAsJsonObject("services").getAsJsonObject("mastodon").get("userid").asString })
    }

    @Test
    fun nativeFormLogsInWithTheServicesPassword() {
        val (comments, started) = commentOn("item-sky-1", "Trying this tonight")
        val screen = Robolectric.buildActivity(ServiceLoginActivity::class.java, started).setup().get()
        val password = screen.findViewById<EditText>(R.id.service_login_native_password)
        val login = screen.findViewById<View>(R.id.service_login_native_login_button)
        screen.findViewById<EditText>(R.id.service_login_native_username_or_email).setText("tessa.skyline.example")

        // Her account password is not an app password: the app asks first; sent anyway, it is refused with the
        // app's message and the form stays.
        password.setText("garden-path-7")
        login.performClick()
        val check = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(check.isShowing)
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val failed = screen.getString(R.string.native_sign_in_progress_login_failed)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == failed }
        assertFalse(screen.isFinishing)

        password.setText("k7qx-m2pd-w9rt-4fhn")
        login.performClick()
        backToTheComment(comments, started, screen, "item-sky-1", "Trying this tonight")
        assertEquals("Tessa on Skyline", FlipboardManager.instance.currentUser.findAccount("bluesky")!!.name)
        assertEquals("tessa.skyline.example", DevServer.edit { it.users["1001"]!!.getAsJsonObject("services").getAsJsonObject("bluesky").get("userid").asString })
    }

    companion object {
        const val HOME_COOKING = "flipboard/topic%2Fhome-cooking"

        /**
         * Tessa, who follows Home Cooking, opens the comment screen of [itemId] of it from home: its
         * Home Cooking page loads the section's items, and the article view finds the item there.
         */
        fun openComments(itemId: String): Activity {
            DevServer.edit { it.follows.getValue(CommentScreens.TESSA) += HOME_COOKING }
            val home = ReturningUser.openHome().get()
            val pager = home.findViewById<ViewPager>(R.id.home_carousel_pager)
            val pages = { pager.adapter as CarouselAdapter }
            ReturningUser.idleUntil { pages().findSectionPosition(HOME_COOKING, false) >= 0 }
            pager.setCurrentItem(pages().findSectionPosition(HOME_COOKING), false)
            ReturningUser.idleUntil { home.getCurrentSection()?.findItem(itemId) != null }
            val app = RuntimeEnvironment.getApplication()
            val detail = Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, itemId, HOME_COOKING, "home_carousel")).setup().get()
            return CommentScreens.open(itemId = itemId, sectionId = HOME_COOKING, detail = detail)
        }
    }
}
