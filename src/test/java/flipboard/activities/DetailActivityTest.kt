package flipboard.activities

import ads.ActivityNavigator
import android.app.Activity
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.flipboard.composeBridge.ComposeBridgeActivity
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.gui.section.CoreActionsBar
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
import testing.Articles
import testing.ComposeNodes.all
import testing.ComposeNodes.click
import testing.ComposeNodes.clickable
import testing.ComposeNodes.isClickable
import testing.ComposeNodes.waitFor
import testing.FlipPages.findText

/**
 * The article view: opening an item of a followed section, as the app's navigator builds the
 * intent, shows the item's page in the web view, with its domain in the top bar; its action bar
 * counts the item's comments on the server, likes the item and flips it into one of the reader's
 * magazines, on the server.
 */
@RunWith(RobolectricTestRunner::class)
class DetailActivityTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun openingAnItemShowsItsPageInTheWebView() {
        // The section's items come from the server, as the section screen loads them.
        val (_, section) = ReturningUser.openSection()

        val intent = ActivityNavigator.createDetailIntent(app, "item-1", section.remoteId, "test")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

        val webView = detail.findViewById<WebView>(R.id.detail_content_container_web)
        assertEquals("https://news.example/herbs-windowsill", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun theBarsLikeIsKeptOnTheServerAndCounted() {
        Articles.signIn()
        val detail = Articles.open()

        tap(detail, "like")

        fun likers() = DevServer.edit { state -> state.likes["item-1"].orEmpty().toSet() }
        val like = { detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).coreActionStates.likeState }
        waitFor("the like on the server and in the bar") { Articles.TESSA in likers() && like().isSelected }
        assertEquals(setOf(Articles.TESSA), likers())
        assertEquals(1, like().count)
    }

    @Test
    fun theBarsFlipPutsTheItemInThePickedMagazine() {
        Articles.signIn()
        FlipboardManager.instance.currentUser.refreshMagazines()
        waitFor("her magazines") { FlipboardManager.instance.currentUser.magazines.isNotEmpty() }
        val detail = Articles.open(GARLIC)
        // Its bar counts Owen's comment, which the server had before it opened.
        waitFor("the bar's comment count") { detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).coreActionStates.commentState.count == 1 }

        tap(detail, "flip")
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component!!.className)
        val picker = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        waitFor("the magazine list") { clickable(picker, "BACKYARD NOTES") != null }
        click(clickable(picker, "BACKYARD NOTES")!!)
        waitFor("the composer closed") { picker.isFinishing }
        // The bar counts the flip at once, so its count opens the flips.
        waitFor("the bar's flip count") { detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).coreActionStates.flipState.count == 1 }

        // The magazine's screen then shows the item.
        val magazine = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, BACKYARD_NOTES, "test")).setup().get()
        waitFor("the item in the magazine") { magazine.section.items.any { it.title == "When to plant garlic" } }
        val flipped = DevServer.edit { state -> state.magazines[BACKYARD_NOTES]!!.getAsJsonArray("items").map { state.items[it.asString]!!.get("sourceURL").asString } }
        assertTrue(flipped.toString(), "https://news.example/garlic" in flipped)
    }

    @Test
    fun aRowOfTheReadersOwnMagazineOpensInTheArticleView() {
        Articles.signIn()
        val magazine = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, BACKYARD_NOTES, "test")).setup().get()
        waitFor("the magazine's row") { magazine.window.decorView.findText("Five herbs that grow on a windowsill") != null }

        var row = magazine.window.decorView.findText("Five herbs that grow on a windowsill")!!
        while (!row.isClickable) row = row.parent as android.view.View
        row.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // The magazine, which she does not follow, reaches the article view with the row's item.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(magazine).nextStartedActivity).setup().get()
        assertFalse(detail.isFinishing)
        assertEquals("https://news.example/herbs-windowsill", shadowOf(detail.findViewById<WebView>(R.id.detail_content_container_web)).lastLoadedUrl)
    }

    /** Taps the action [name] ("like", "flip") of the article view's bar. */
    private fun tap(detail: Activity, name: String) {
        waitFor("the bar's $name") { all(detail).any { it.isClickable() && it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(name) } }
        click(all(detail).first { it.isClickable() && it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(name) })
    }

    private companion object {
        const val GARLIC = "item-2"
        const val BACKYARD_NOTES = "flipboard/magazine%2F5001"
    }
}
