package flipboard.activities

import android.app.Activity
import ads.ActivityNavigator
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import flipboard.service.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The pages the about screen opens through the app's navigator in its page host
 * (GenericFragmentActivity): the open source licences (the shipped asset) and the terms of use in
 * the in-app web page.
 */
@RunWith(RobolectricTestRunner::class)
class AboutPagesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private lateinit var host: Activity

    @Test
    fun theLicencesAndTheTermsOpenInTheirPages() {
        // As the about screen's licences and terms rows open them (from a screen).
        host = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        ActivityNavigator.openLicenses(host, "about")
        val licences = open()
        assertEquals("file:///android_asset/licenses.html", shadowOf(webView(licences.window.decorView)).lastLoadedUrl)
        // The shipped asset is there to load.
        app.assets.open("licenses.html").use { assert(it.read() >= 0) }

        ActivityNavigator.openGenericFragmentWithUrl(host, app.getString(flipboard.core.R.string.about_screen_terms_of_use), AppSettings.current().termsOfUseURLString, "about")
        val terms = open()
        assertEquals(AppSettings.current().termsOfUseURLString, shadowOf(webView(terms.window.decorView)).lastLoadedUrl)
    }

    private fun open(): Activity {
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
    }

    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }
}
