package flipboard.activities

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.util.SocialHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import testing.Waits.waitFor

/**
 * Logging in to another service (a fediverse account) through its login page, as the app opens it
 * (SocialHelper.loginToService): the page is the stand-in server's; the web view is played here by
 * fetching it and posting its form; the page's answer comes back through the app's callback
 * address (flipboard://yoyo?json=…), and the signed-in user then has that account. A service whose login
 * is the app's own form (the app's service list marks Bluesky "native") signs in through the server's
 * xauth login instead.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceLoginActivityTest : DevServerTest() {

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
        val manager = FlipboardManager.instance
        manager.setUser(User("1001"))
        waitFor { manager.currentUser.findAccount("flipboard") != null }

        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        var loggedIn: Boolean? = null
        SocialHelper.loginToService(host, manager.getConfigService("mastodon")) { ok, _ -> loggedIn = ok }
        val started = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ServiceLoginActivity::class.java, started.intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        assertTrue(page, page.contains("v1/flipboard/serviceLogin/1001"))

        // A wrong password shows the page again; the right one sends the browser to the app's callback.
        assertTrue(submit(page, "tessa@leafstack.example", "oak-leaf").contains("not right"))
        val callback = submit(page, "tessa@leafstack.example", "fern-and-moss-4")
        assertTrue(callback, callback.startsWith("flipboard://yoyo?json="))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback))

        waitFor { screen.isFinishing }
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(true, loggedIn)
        assertEquals("Tessa on Leafstack", manager.currentUser.findAccount("mastodon")!!.name)
        assertEquals("tessa@leafstack.example", DevServer.edit { it.users["1001"]!!.getAsJsonObject("services").getAsJsonObject("mastodon").get("userid").asString })
    }

    @Test
    fun nativeFormLogsInWithTheServicesPassword() {
        val manager = FlipboardManager.instance
        manager.setUser(User("1001"))
        waitFor { manager.currentUser.findAccount("flipboard") != null }

        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        var loggedIn: Boolean? = null
        SocialHelper.loginToService(host, manager.getConfigService("bluesky")) { ok, _ -> loggedIn = ok }
        val started = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ServiceLoginActivity::class.java, started.intent).setup().get()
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
        waitFor { ShadowToast.getTextOfLatestToast() == failed }
        assertFalse(screen.isFinishing)

        password.setText("k7qx-m2pd-w9rt-4fhn")
        login.performClick()
        waitFor { screen.isFinishing }
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals(true, loggedIn)
        assertEquals("Tessa on Skyline", manager.currentUser.findAccount("bluesky")!!.name)
        assertEquals("tessa.skyline.example", DevServer.edit { it.users["1001"]!!.getAsJsonObject("services").getAsJsonObject("bluesky").get("userid").asString })
    }
}
