/*
 * Registers a fake browser in Robolectric's package manager, turns custom tabs on, and opens one
 * feed item twice through SectionItemOpener. On the first open no client is connected yet, so the
 * article view starts while CustomTabsLauncher binds the browser's service. Once customTabsClient
 * is set, the second open produces a VIEW intent aimed at the browser's package. The assertions
 * read the session binder, the bottom bar's RemoteViews and the menu titles from that intent's
 * extras.
 */
package app.customtabs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import app.settings.ItemDisplayModeFragment
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.gui.section.SectionItemOpener
import flipboard.model.toValidItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Waits.waitFor

/**
 * With custom tabs chosen as the item display mode and a browser that offers them, a feed's
 * article opens in a custom tab carrying the app's actions (the bottom bar and the menu items).
 * The first tap binds the browser and falls back to the article view; once it is connected, the
 * article opens in the tab.
 */
@RunWith(RobolectricTestRunner::class)
class CustomTabsTest : DevServerTest() {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A browser's custom tabs service, as a browser answers the app's connection. */
    private val browserService = object : CustomTabsService() {
        // warmup and newSession return true so the app's client can connect and open a session.
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        // The remaining callbacks return a plain yes, null or refusal without doing anything,
        // since the test checks none of them.
        override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
        // RESULT_FAILURE_DISALLOWED is CustomTabsService's code for a refused postMessage.
        override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
        override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
        override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
    }

    @Test
    fun anArticleOpensInACustomTabWithTheAppsActions() {
        // The browser has to be registered before the first open, because that open is what starts
        // the bind.
        installBrowser()
        // A static switch, set here as the item display mode setting would set it.
        ItemDisplayModeFragment.customTabsEnabled = true

        val (feed, section) = ReturningUser.openSection()
        // The !! calls fail the test if the section lacks item-1 or the item can't be made valid.
        val article = section.findItem("item-1")!!.toValidItem(false)!!

        SectionItemOpener.openItem(article, section, null, feed, false, null, "test")
        // The article view is expected first, because no custom tabs client is connected yet at
        // the first tap.
        assertEquals(DetailActivity::class.java.name, shadowOf(feed).nextStartedActivity.component!!.className)
        // Polls until the bind completes and the launcher holds a client, which is the
        // precondition for the second open.
        waitFor { CustomTabsLauncher.customTabsClient != null }

        SectionItemOpener.openItem(article, section, null, feed, false, null, "test")
        val tab = shadowOf(feed).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://news.example/herbs-windowsill", tab.dataString)
        // The tab is pinned to the fake browser's package, not left for the system to choose.
        assertEquals(BROWSER, tab.`package`)
        // The session binder in the extras shows the tab was built on the connected session, not
        // as a plain intent.
        assertNotNull(tab.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
        assertNotNull(tab.getParcelableExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS, android.widget.RemoteViews::class.java))
        val menu = tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS, Bundle::class.java)!!.map { it.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE) }
        // drop(1) skips the first menu entry. The remaining three must be comment, flip and share,
        // in that order.
        assertEquals(listOf(app.getString(flipboard.core.R.string.social_action_commentary), app.getString(flipboard.core.R.string.flip_button), app.getString(flipboard.core.R.string.share_button)), menu.drop(1))
    }

    private fun installBrowser() {
        val packages = shadowOf(app.packageManager)
        // A resolvable ACTION_VIEW on an http Uri makes the package count as a browser.
        packages.addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = BROWSER; name = "$BROWSER.Browser" } },
        )
        // A service answering the custom-tabs connection action in the same package is how
        // custom-tabs support is detected.
        val connect = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER)
        packages.addResolveInfoForIntent(
            connect,
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = BROWSER; name = "$BROWSER.Tabs" } },
        )
        // Binding the connection intent returns browserService's binder directly, so the bind
        // succeeds inside the test process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, ComponentName(BROWSER, "$BROWSER.Tabs"), browserService.onBind(connect))
    }

    /**
     * BROWSER names both the browser activity's package and its service's package; the tab intent
     * must carry this same package.
     */
    private companion object {
        const val BROWSER = "browser.example"
    }
}
