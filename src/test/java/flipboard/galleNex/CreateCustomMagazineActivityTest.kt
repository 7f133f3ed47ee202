package flipboard.galleNex

import ads.ActivityNavigator
import ads.reporting.ProfilePageView
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.AccountLoginActivityTest
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.PrefsStore
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The legacy magazine builder, started as the app starts it: Tessa's profile, its create button,
 * the chooser's "from specific sources" row (offered while custom feeds are on but not listed in
 * the home's contents). She names the magazine, checks Gardening among the sections she follows
 * and finds Astronomy through the section picker; Done makes the board on the stand-in server
 * from those two sources, the builder closes with it as its result, and her profile lists it.
 * Without a name (or one of only spaces) the builder stays on its first page and says why.
 */
@RunWith(RobolectricTestRunner::class)
class CreateCustomMagazineActivityTest : DevServerTest() {

    @Test
    fun aMagazineMadeFromPickedSourcesIsOnTheServerAndInTheProfile() {
        val (home, profile, chooser) = openProfileChooserAsTessa()
        chooser.window!!.decorView.all().filterIsInstance<TextView>()
            .first { it.text == "Make a magazine from specific sources" }.parentWithClick().performClick()

        val started = shadowOf(home).nextStartedActivityForResult
        val builder = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, started.intent).setup().get()
        builder.findViewById<EditText>(R.id.create_magazine_title).setText("Sky and Soil")
        val button = builder.findViewById<View>(R.id.create_magazine_button)
        button.performClick()

        // The source page: the sections she follows, unchecked; Gardening checked.
        val sources = builder.findViewById<ListView>(R.id.source_presenter_list)
        val gardening = (0 until sources.adapter.count).first { sources.adapter.getItem(it) == "Gardening" }
        sources.performItemClick(null, gardening, 0)
        // More through the section picker.
        builder.findViewById<View>(R.id.source_presenter_search).performClick()
        builder.findViewById<EditText>(R.id.section_picker_search).setText("Astronomy")
        val results = builder.findViewById<ListView>(R.id.section_picker_results)
        waitFor { results.adapter.count > 0 }
        results.performItemClick(null, (0 until results.adapter.count).first { results.adapter.getItem(it) == "Astronomy" }, 0)
        assertEquals(listOf("Gardening", "Astronomy"), (0 until sources.adapter.count).filter { sources.isItemChecked(it) }.map { sources.adapter.getItem(it) })

        button.performClick()
        waitFor { builder.isFinishing }
        val board = DevServer.edit { state -> state.boards[TESSA]!!.single { it.get("title").asString == "Sky and Soil" }.deepCopy() }
        assertEquals(setOf(GARDENING, "flipboard/topic%2Fastronomy"),
            board.getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }.toSet())
        assertEquals(Activity.RESULT_OK, shadowOf(builder).resultCode)
        assertEquals(board.get("remoteid").asString, shadowOf(builder).resultIntent.getStringExtra("magazine_id"))

        waitFor { profile.layOut(); "Sky and Soil" in profile.all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() } }
    }

    /**
     * The chooser's group row opens the builder in its group mode (private by default, its button
     * "Invite contributors"): the magazine is made on the server, kept private, and once the builder
     * closes the invitation to contribute goes out with the magazine's link.
     */
    @Test
    fun aGroupMagazineIsMadeAndItsInvitationSent() {
        val opened = openProfileChooserAsTessa()
        opened.chooser.window!!.decorView.all().filterIsInstance<TextView>()
            .first { it.text == "Make a magazine to share with a group" }.parentWithClick().performClick()

        val started = shadowOf(opened.home).nextStartedActivityForResult
        val builder = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, started.intent).setup().get()
        builder.findViewById<EditText>(R.id.create_magazine_title).setText("Garden Club")
        val button = builder.findViewById<TextView>(R.id.create_magazine_button)
        assertEquals("Invite contributors", button.text.toString())
        button.performClick()
        waitFor { builder.isFinishing }
        val magazine = DevServer.edit { state -> state.magazines.values.single { it.get("title").asString == "Garden Club" }.deepCopy() }
        assertEquals("private", magazine.get("magazineVisibility").asString)

        shadowOf(opened.home).receiveResult(started.intent, shadowOf(builder).resultCode, shadowOf(builder).resultIntent)
        waitFor { shadowOf(opened.home).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val invite = shadowOf(opened.home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Contribute to Garden Club", invite.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Garden Club: http"))
    }

    @Test
    fun aNamelessMagazineIsRefusedOnTheFirstPage() {
        FlipboardManager.instance.setUser(User(TESSA))
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        CreateCustomMagazineActivity.launch(host, CreateCustomMagazineActivity.MagazineType.Board, false, "test", 1)
        val builder = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        val title = builder.findViewById<EditText>(R.id.create_magazine_title)
        builder.findViewById<View>(R.id.create_magazine_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Give your magazine a name", title.error?.toString())
        // Still the title form: no source page was opened, nothing asked of the server.
        assertEquals(0, builder.findViewById<android.widget.ViewFlipper>(R.id.create_magazine_view_flipper).displayedChild)
        assertEquals(null, builder.findViewById<View>(R.id.source_presenter_list))
        assertEquals(0, DevServer.edit { state -> state.boards[TESSA].orEmpty().size })

        // She types only spaces (typing clears the shown error) and taps again: refused the same way.
        title.setText("   ")
        title.error = null
        builder.findViewById<View>(R.id.create_magazine_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Give your magazine a name", title.error?.toString())
        assertEquals(0, builder.findViewById<android.widget.ViewFlipper>(R.id.create_magazine_view_flipper).displayedChild)
        assertEquals(null, builder.findViewById<View>(R.id.source_presenter_list))
    }

    private data class ProfileChooser(val home: HomeCarouselActivity, val profile: ProfilePageView, val chooser: android.app.Dialog)

    /** Tessa's profile (custom feeds on, not on home), its create button tapped: the magazine chooser. */
    private fun openProfileChooserAsTessa(): ProfileChooser {
        PrefsStore.settingsPreferences().edit()
            .putBoolean("pref_key_enable_custom_feeds_features", true)
            .putBoolean("pref_key_show_custom_feeds_in_toc", false)
            .commit()
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        manager.setUser(User(TESSA))
        waitFor { manager.currentUser.findSection(GARDENING) != null && manager.currentUser.magazines.isNotEmpty() }

        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        ActivityNavigator.openProfile(host, "test")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val profile = home.window.decorView.all().filterIsInstance<ProfilePageView>().first()
        profile.findViewById<View>(R.id.magazine_grid_floating_action_button).performClick()
        return ProfileChooser(home, profile, ShadowDialog.getLatestDialog())
    }

    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    private fun View.parentWithClick(): View = if (hasOnClickListeners()) this else (parent as View).parentWithClick()

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** Runs the main thread (its clock too, for the sheet's animations) until [done]; the server answers on its own threads. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private companion object {
        const val TESSA = "1001"
        const val GARDENING = "flipboard/topic%2Fgardening"
    }
}
