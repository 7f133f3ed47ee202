/*
 * Drives the flip composer inside the bridge activity under Robolectric, then checks the outcome
 * in DevServer's state. Before each test, a second magazine is seeded and the user signs in. Each
 * test then opens the composer from a share intent and acts on its Compose nodes by visible text
 * or semantics, and finally reads a magazine's item list on the server to find what was flipped.
 * Every step is gated by waitFor, because the magazine list, the upload and the flip all complete
 * asynchronously. The private helpers locate the caption, search and done controls, and
 * flippedPage matches the flip by the shared page's URL.
 */
package app.compose.flip

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import gallenex.ui.GalleNexScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.Articles
import testing.ComposeNodes.all
import testing.ComposeNodes.click
import testing.ComposeNodes.clickable
import testing.ComposeNodes.texts
import testing.ComposeNodes.type
import testing.ComposeNodes.waitFor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/**
 * Flipping a shared page into a magazine, the way the app opens the flip composer (the bridge
 * activity with ItemFlipCompose's share intent), against the stand-in server: the picker lists the
 * user's magazines, its search narrows them, a picked one (or one made from the picker) gets the
 * page on the server, and the composer closes.
 */
@RunWith(RobolectricTestRunner::class)
class ItemFlipComposeTest : DevServerTest() {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The seed has to be in the server state before signIn, because refreshMagazines below reads
     * the magazines from the server.
     */
    @Before
    fun signIn() {
        // A second magazine of Tessa's, beside her "Backyard Notes".
        DevServer.edit { state ->
            state.magazines[SECOND] = JsonObject().apply {
                // remoteid repeats the key the magazine is stored under, so the list entry and the
                // server state name the same magazine.
                addProperty("remoteid", SECOND)
                addProperty("title", "Kitchen Shelf")
                addProperty("magazineVisibility", "public")
                addProperty("ownerid", Articles.TESSA)
                addProperty("feedType", "magazine")
                addProperty("dateCreated", 1765300000)
                // It starts empty, so it holds nothing of its own.
                add("items", JsonArray())
            }
        }
        Articles.signIn()
        // The refresh fetches the magazine list again, so the list includes the magazine seeded
        // above.
        FlipboardManager.instance.currentUser.refreshMagazines()
        // The user already owns one magazine, so a count of 2 means the seeded one has arrived.
        // Acting before that could find the picker with only one row.
        waitFor("her magazines") { FlipboardManager.instance.currentUser.magazines.size == 2 }
    }

    @Test
    fun aSharedPageIsFlippedWithItsCaptionIntoThePickedMagazine() {
        // openPicker returns only once the magazine list is on screen.
        val activity = openPicker()

        // The caption line opens the caption step; done goes back to the list, which shows it.
        val placeholder = app.getString(R.string.flip_compose_caption_placeholder_with_image_text)
        click(clickable(activity, placeholder)!!)
        waitFor("the caption field") { captionField(activity, placeholder) != null }
        type(captionField(activity, placeholder)!!, CAPTION)
        waitFor("done") { clickable(activity, app.getString(R.string.done_button)) != null }
        click(clickable(activity, app.getString(R.string.done_button))!!)
        // Both the caption text and the magazine row are awaited. This ensures the list has
        // replaced the caption step before its row is tapped.
        waitFor("the list with the caption") { clickable(activity, CAPTION) != null && clickable(activity, "BACKYARD NOTES") != null }

        // Tapping a magazine row performs the flip. The composer finishing is the signal that the
        // server has been asked.
        click(clickable(activity, "BACKYARD NOTES")!!)
        waitFor("the composer closed") { activity.isFinishing }

        val flipped = flippedPage(MAGAZINE)
        assertEquals(Articles.TESSA, flipped.get("userid").asString)
        // single() fails unless exactly one referring item is attached. The caption is stored as
        // one "status" entry carrying the typed text.
        val status = flipped.getAsJsonArray("referredByItems").single().asJsonObject
        assertEquals("status", status.get("type").asString)
        assertEquals(CAPTION, status.get("text").asString)
    }

    @Test
    fun thePickersSearchNarrowsTheMagazines() {
        val activity = openPicker()
        // Waiting for the second magazine first means its later disappearance comes from the
        // search, not from a list still loading.
        waitFor("both magazines") { "KITCHEN SHELF" in texts(activity) }

        // "yard" is a substring of "Backyard Notes" but not of "Kitchen Shelf", so exactly one row
        // should remain.
        type(searchField(activity), "yard")

        // The wait is on the non-matching row leaving; the next line checks that the matching row
        // stayed.
        waitFor("only the matching magazine") { "KITCHEN SHELF" !in texts(activity) }
        assertEquals(true, "BACKYARD NOTES" in texts(activity))
    }

    @Test
    fun aMagazineMadeFromThePickerGetsThePage() {
        val picker = openPicker()
        // The create entry is found by its resource title in upper case, the same form the list
        // uses for magazine titles.
        click(clickable(picker, app.getString(R.string.create_magazine_title).uppercase())!!)

        // The make-a-magazine screen, started for its result.
        val started = shadowOf(picker).nextStartedActivityForResult
        // Only the component is compared, so the extras the picker puts on the intent do not
        // affect this check.
        assertEquals(GalleNexScreen.buildIntent(app, false, "test", null).component, started.intent.component)
        // Robolectric records started activities without running them, so the recorded intent is
        // replayed into a new bridge activity.
        val make = Robolectric.buildActivity(ComposeBridgeActivity::class.java, started.intent).setup().get()
        // The make-a-magazine screen's title field is the first node that accepts SetText.
        waitFor("its title field") { all(make).any { SemanticsActions.SetText in it.config } }
        type(all(make).first { SemanticsActions.SetText in it.config }, "Seed Swap")
        waitFor("done enabled") { doneButton(make) != null }
        click(doneButton(make)!!)
        waitFor("the magazine made") { make.isFinishing }
        // Robolectric does not route activity results on its own. The finished screen's result
        // code and intent are therefore handed back to the picker here, using the recorded intent
        // as the request.
        shadowOf(picker).receiveResult(started.intent, shadowOf(make).resultCode, shadowOf(make).resultIntent)

        waitFor("the composer closed") { picker.isFinishing }
        // single() demands exactly one magazine titled "Seed Swap"; its remoteid is the id the
        // server gave the new magazine.
        val made = DevServer.edit { state -> state.magazines.values.single { it.get("title").asString == "Seed Swap" }.get("remoteid").asString }
        assertEquals(Articles.TESSA, flippedPage(made).get("userid").asString)
    }

    /** A photo shared from another app is uploaded, its card shows in the caption step, and a picked magazine gets it as an image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded as a device decodes it
    fun aSharedPhotoIsUploadedAndFlippedIntoThePickedMagazine() {
        // The file goes in the app's cache dir, so the file Uri below points into the app's own
        // storage.
        val photo = File(app.cacheDir, "seedlings.png")
        // A 64 by 48 bitmap filled green is written as a PNG at quality 100, giving a real image
        // for the native decoder to read.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The image MIME type and a file Uri in EXTRA_STREAM make the intent look like a photo
        // shared from another app.
        val intent = ComposeBridgeActivity.createIntent(app, PresenterType.ItemFlip).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
        }
        val activity = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        waitFor("the magazine list") { clickable(activity, "BACKYARD NOTES") != null }

        click(clickable(activity, app.getString(R.string.flip_compose_caption_placeholder_with_image_text))!!)
        // The card is recognised by a node text containing the "v1/social/image/" path. That text
        // appears once the upload has given the photo a server address.
        waitFor("the uploaded photo's card") { texts(activity).any { "v1/social/image/" in it } }
        click(clickable(activity, app.getString(R.string.done_button))!!)
        waitFor("the list") { clickable(activity, "BACKYARD NOTES") != null }
        click(clickable(activity, "BACKYARD NOTES")!!)
        waitFor("the composer closed") { activity.isFinishing }

        // The magazine's last item id is taken as the photo's flip. The item must exist, or the !!
        // fails.
        val flipped = DevServer.edit { state -> state.items[state.magazines[MAGAZINE]!!.getAsJsonArray("items").last().asString]!!.deepCopy() }
        assertEquals("image", flipped.get("type").asString)
    }

    /**
     * Opens the composer for PAGE through ItemFlipCompose's share-URL intent. Returns once the
     * user's existing magazine is listed.
     */
    private fun openPicker(): Activity {
        val intent = ItemFlipCompose.intentForShareUrl(app, PAGE, null, "test", null)
        val activity = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        waitFor("the magazine list") { clickable(activity, "BACKYARD NOTES") != null }
        return activity
    }

    /** The page as an item of [magazine] on the server. */
    private fun flippedPage(magazine: String) = DevServer.edit { state ->
        val ids = state.magazines[magazine]!!.getAsJsonArray("items").map { it.asString }
        // mapNotNull drops ids with no stored item, and single() fails if the page appears in the
        // magazine zero times or more than once.
        ids.mapNotNull { state.items[it] }.single { it.get("sourceURL").asString == PAGE }.deepCopy()
    }

    /** The caption step's text field (the magazine list's search field has another placeholder). */
    private fun captionField(activity: Activity, placeholder: String) =
        all(activity).firstOrNull { SemanticsActions.SetText in it.config && placeholder in texts(it) }

    /**
     * Uses first, so it throws if no text field shows the search placeholder.
     */
    private fun searchField(activity: Activity) =
        all(activity).first { SemanticsActions.SetText in it.config && app.getString(R.string.search) in texts(it) }

    /** The make-a-magazine screen's top bar: close, then done (enabled once there is a title). */
    private fun doneButton(activity: Activity) =
        all(activity).filter { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Role) == androidx.compose.ui.semantics.Role.Button }
            .getOrNull(1)?.takeIf { androidx.compose.ui.semantics.SemanticsProperties.Disabled !in it.config }

    /**
     * MAGAZINE is the id of the user's own magazine, which the caption and photo tests read back.
     * SECOND is the seeded one; PAGE and CAPTION are matched exactly against the server's stored
     * values.
     */
    private companion object {
        const val MAGAZINE = "flipboard/magazine%2F5001"
        const val SECOND = "flipboard/magazine%2F5102"
        const val PAGE = "https://news.example/moon-garden"
        const val CAPTION = "Night-scented flowers for a small plot"
    }
}
