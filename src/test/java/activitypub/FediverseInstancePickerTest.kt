package activitypub

import android.webkit.WebView
import app.commentary.CommentScreens
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ServiceLoginActivityTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ComposeNodes
import java.net.HttpURLConnection
import java.net.URL

/**
 * Logging in to a fediverse service with an instance picker (ServiceRegistry's Altavo) as a user
 * reaches it: Tessa comments on an Altavo status in Home Cooking, and the app opens the service's
 * login (SocialHelper.loginToService) with its picker, which checks the instance named with the
 * stand-in server, refuses one it can't log in to with the picker's alert, and goes on to the login
 * page of one it can; the login comes back through the picker to the comment, which is posted.
 */
@RunWith(RobolectricTestRunner::class)
class FediverseInstancePickerTest : DevServerTest() {

    @Test
    fun pickerChecksTheInstanceAndGoesOnToItsLogin() {
        val comments = ServiceLoginActivityTest.openComments("item-altavo-1")
        CommentScreens.post(comments, "Green tomato chutney next")
        ComposeNodes.waitFor("the picker opened") { shadowOf(comments).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(comments).nextStartedActivityForResult
        assertEquals(GenericFragmentActivity::class.java.name, opened.intent.component!!.className)
        val picker = Robolectric.buildActivity(GenericFragmentActivity::class.java, opened.intent).setup().get()

        // An instance the server can't log in to: the picker's alert, dismissed with OK.
        ComposeNodes.type(ComposeNodes.field(picker)!!, "nowhere.example")
        ComposeNodes.click("Continue")
        ComposeNodes.waitFor("the no-instance alert") { ComposeNodes.texts(picker).any { it.startsWith("We are unable to login to this instance") } }
        ComposeNodes.click("OK")
        ComposeNodes.waitFor("the alert gone") { ComposeNodes.texts(picker).none { it.startsWith("We are unable") } }

        // One it can: the service's login opens on that instance.
        ComposeNodes.type(ComposeNodes.field(picker)!!, "altavo.example")
        ComposeNodes.click("Continue")
        ComposeNodes.waitFor("the login started") { shadowOf(picker).peekNextStartedActivityForResult() != null }
        val started = shadowOf(picker).nextStartedActivityForResult
        assertEquals(ServiceLoginActivity::class.java.name, started.intent.component!!.className)
        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, started.intent).setup().get()
        val web = login.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        assertTrue(page, page.contains("service=altavo") && page.contains("host=altavo.example"))

        // The page's form (the web view is played by posting it) sends the browser to the app's callback.
        val callback = post(page, "username=tessa&password=moss-and-lichen-2")
        assertTrue(callback, callback.startsWith("flipboard://yoyo?json="))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback))
        ReturningUser.idleUntil { login.isFinishing }
        shadowOf(picker).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        ReturningUser.idleUntil { picker.isFinishing }
        shadowOf(comments).receiveResult(opened.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        ComposeNodes.waitFor("the comment posted") { "Green tomato chutney next" in ComposeNodes.texts(comments) }
        assertEquals(listOf("Green tomato chutney next"), DevServer.edit { state -> state.comments["item-altavo-1"].orEmpty().map { it.get("text").asString } })
        assertEquals("Tessa on Altavo", FlipboardManager.instance.currentUser.findAccount("altavo")!!.name)
        assertEquals("tessa@altavo.example", DevServer.edit { it.users["1001"]!!.getAsJsonObject("services").getAsJsonObject("altavo").get("userid").asString })
    }

    /** Posts the login page's form: where the page sends the browser. */
    private fun post(page: String, form: String): String {
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        return connection.getHeaderField("Location") ?: connection.inputStream.bufferedReader().readText()
    }
}
