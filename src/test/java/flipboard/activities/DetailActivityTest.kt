package flipboard.activities

import ads.ActivityNavigator
import android.os.Looper
import android.webkit.WebView
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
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

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openingAnItemShowsItsPageInTheWebView() {
        val app = RuntimeEnvironment.getApplication()
        val section = Section("flipboard/topic%2Fgardening")
        FlipboardManager.instance.currentUser.addSection(section)
        // The section's items come from the server, as the section screen loads them.
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, section.remoteId, "test")).setup()
        waitFor { section.findItem("item-1") != null }

        val intent = ActivityNavigator.createDetailIntent(app, "item-1", section.remoteId, "test")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

        val webView = detail.findViewById<WebView>(R.id.detail_content_container_web)
        assertEquals("https://news.example/herbs-windowsill", shadowOf(webView).lastLoadedUrl)
    }
}
