package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.core.R
import org.junit.Assert.assertTrue
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.service.FlapSettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.NglSettings
import testing.FlipPages.all
import testing.FlipPages.findText
import testing.FlipPages.tapInSheet
import testing.FlipPages.waitFor

/**
 * The actions under an item on a flipped page (its action bar), by a signed-in reader, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ItemActionsTest : DevServerTest() {

    private val cycling = "flipboard/topic%2Fcycling"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun flipMode() {
        NglSettings.isNglEnabled = false
        ReturningUser.signIn()
        // The screens the sign-in started are behind us.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun open(): SectionActivity {
        val intent = SectionActivity.createIntent(app, cycling, "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    /** The action bar under [title] on the page shown. */
    private fun actionBar(activity: Activity, title: String): ItemActionBar? =
        all(activity.window.decorView, ItemActionBar::class.java).firstOrNull { it.item?.title == title && it.isShown }

    private fun nodes(view: View): List<SemanticsNode> {
        val root = all(view, ViewRootForTest::class.java).firstOrNull() ?: (view.rootView as? ViewGroup)?.let { all(it, ViewRootForTest::class.java).firstOrNull() }
        fun flat(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flat(it) }
        return root?.let { flat(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }

    private fun coreActions(activity: Activity): CoreActionsBar {
        waitFor { actionBar(activity, TITLE) != null }
        return all(actionBar(activity, TITLE)!!, CoreActionsBar::class.java).single()
    }

    /** Taps the action [name] ("like", "comment", "flip", "share") of the bar. */
    private fun tap(bar: CoreActionsBar, name: String) {
        val node = nodes(bar).first { SemanticsActions.OnClick in it.config && it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(name) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun likers() = DevServer.edit { state -> state.likes[ITEM].orEmpty().toSet() }

    @Test
    fun theBarsCountsComeFromTheServerAndALikeChangesThem() {
        // Ruth's magazine holds her flip of the item (a copy with its page): the page's bar counts it.
        DevServer.edit { state ->
            state.items["item-5101"] = state.items[ITEM]!!.deepCopy().apply {
                addProperty("id", "item-5101")
                addProperty("sectionID", "flipboard/magazine%2F5101")
            }
            state.magazines["flipboard/magazine%2F5101"] = JsonObject().apply {
                addProperty("remoteid", "flipboard/magazine%2F5101")
                addProperty("ownerid", RUTH)
                add("items", JsonArray().apply { add("item-5101") })
            }
        }
        var activity = open()
        waitFor { coreActions(activity).coreActionStates.flipState.count == 1 }
        assertEquals(1, coreActions(activity).coreActionStates.flipState.count)
        tap(coreActions(activity), "like")
        waitFor { TESSA in likers() }
        assertEquals(setOf(TESSA), likers())
        // The count changed at once, and the page's activity coming from the server keeps it.
        assertEquals(1, coreActions(activity).coreActionStates.likeState.count)

        // Opened again: the item comes liked, its count from the server.
        activity.finish()
        activity = open()
        // (The page may be made anew as the feed comes in: its bar is looked up each time.)
        fun likeState() = coreActions(activity).coreActionStates.likeState
        waitFor { likeState().count == 1 && likeState().isSelected }
        assertEquals(1, likeState().count)
        assertTrue(likeState().isSelected)

        tap(coreActions(activity), "like")
        waitFor { likers().isEmpty() && coreActions(activity).coreActionStates.likeState.count == 0 }
        assertEquals(emptySet<String>(), likers())
        activity.finish()
        activity = open()
        waitFor { likeState().count == 0 && !likeState().isSelected }
        assertEquals(0, likeState().count)
    }

    @Test
    fun sharingFlippingAndCommentingFromTheActionBar() {
        // An app that takes a text to share.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply {
                nonLocalizedLabel = "Notes"
                activityInfo = ActivityInfo().apply {
                    packageName = "com.example.notes"
                    name = "com.example.notes.ShareActivity"
                    applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
                }
            }
        )
        val activity = open()

        // Share: the sheet lists the app; picked, it gets the item's title and link.
        tap(coreActions(activity), "share")
        tapInSheet("Notes")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.notes", shared.component?.packageName)
        // The link is the item's own or the server's short link for it: the app asks the server
        // for the item's and the section's links and takes the first answer (ShareUtils.shortenLinks).
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = text.removePrefix("$TITLE\n\n")
        assertTrue(text, link != text && (link == "https://wheels.example/chain-care" || link.startsWith(FlapSettings.flapBaseUrl())))

        // Flip: the flip composer opens on the item.
        tap(coreActions(activity), "flip")
        val flip = shadowOf(activity).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, flip.component?.className)

        // Comment: the item's comments open.
        tap(coreActions(activity), "comment")
        val comments = shadowOf(activity).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, comments.component?.className)
    }

    @Test
    fun mutingAnItemsSourceHidesItAndTheServerKeepsIt() {
        var activity = open()
        waitFor { actionBar(activity, TITLE) != null }
        actionBar(activity, TITLE)!!.findViewById<View>(R.id.item_action_bar_more_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tapInSheet(app.getString(R.string.show_less_like_this))
        tapInSheet(app.getString(R.string.mute_source_format, "wheels.example"))

        // The page shows the item as hidden; the server keeps the muted domain in the user's state.
        waitFor { activity.window.decorView.findText(app.getString(R.string.story_hidden_label_title)) != null }
        assertTrue(activity.window.decorView.findText(app.getString(R.string.story_hidden_label_title)) != null)
        fun mutedOnServer() = DevServer.edit { state -> state.userState(TESSA).getAsJsonObject("data")?.getAsJsonArray("mutedSourceDomains")?.map { it.asString }.orEmpty() }
        waitFor { "wheels.example" in mutedOnServer() }
        assertEquals(listOf("wheels.example"), mutedOnServer())

        // Opened again, the section no longer has the item.
        activity.finish()
        activity = open()
        waitFor { all(activity.window.decorView, FlipView::class.java).firstOrNull()?.adapter?.count?.let { it > 0 } == true && activity.section.items.none { it.title == TITLE } }
        assertTrue(activity.section.items.none { it.title == TITLE })
    }

    @Test
    fun mutingAnItemsAuthorHidesItAndTheServerKeepsIt() {
        var activity = open()
        waitFor { actionBar(activity, TITLE) != null }
        actionBar(activity, TITLE)!!.findViewById<View>(R.id.item_action_bar_more_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tapInSheet(app.getString(R.string.show_less_like_this))
        tapInSheet(app.getString(R.string.mute_author_format, "Ruth Calder"))

        // The page shows the item as hidden; the server keeps the muted author in the user's state.
        waitFor { activity.window.decorView.findText(app.getString(R.string.story_hidden_label_title)) != null }
        fun mutedOnServer() = DevServer.edit { state -> state.userState(TESSA).getAsJsonObject("data")?.getAsJsonArray("mutedAuthors")?.map { it.asJsonObject.get("authorID").asString }.orEmpty() }
        waitFor { RUTH in mutedOnServer() }
        assertEquals(listOf(RUTH), mutedOnServer())

        // Opened again, the section no longer has her item.
        activity.finish()
        activity = open()
        waitFor { all(activity.window.decorView, FlipView::class.java).firstOrNull()?.adapter?.count?.let { it > 0 } == true && activity.section.items.none { it.title == TITLE } }
        assertTrue(activity.section.items.none { it.title == TITLE })
    }

    private companion object {
        const val RUTH = "1003"
        const val TESSA = "1001"
        const val ITEM = "item-6"
        const val TITLE = "Keeping a chain clean through winter"
    }
}
