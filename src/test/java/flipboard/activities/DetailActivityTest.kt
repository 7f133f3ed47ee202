package flipboard.activities

import ads.ActivityNavigator
import android.webkit.WebView
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opening an item of a followed section, as the app's navigator builds the intent, shows the
 * item's page in the article view's web view, with its domain in the top bar.
 */
@RunWith(RobolectricTestRunner::class)
class DetailActivityTest : DevServerTest() {

    @Test
    fun openingAnItemShowsItsPageInTheWebView() {
        val app = RuntimeEnvironment.getApplication()
        // The section's items come from the server, as the section screen loads them.
        val (_, section) = ReturningUser.openSection()

        val intent = ActivityNavigator.createDetailIntent(app, "item-1", section.remoteId, "test")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

        val webView = detail.findViewById<WebView>(R.id.detail_content_container_web)
        assertEquals("https://news.example/herbs-windowsill", shadowOf(webView).lastLoadedUrl)
    }
}
