package flipboard.gui

import android.content.Intent
import android.os.Bundle
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import ads.ActivityNavigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import testing.ComposeNodes.click
import testing.ComposeNodes.isClickable
import testing.ComposeNodes.nodes
import testing.ComposeNodes.settle
import testing.ComposeNodes.tap
import testing.ComposeNodes.textOf
import testing.ComposeNodes.texts
import testing.ComposeNodes.waitFor
import java.time.Duration

/**
 * The magazine info sheet (the magazine menu's contributors entry) against the stand-in server:
 * Tessa owns "Backyard Notes" and Ruth contributes to it. The owner sees the contributors, shares
 * the magazine's invitation link and removes a contributor; a contributor leaves the magazine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MagazineInfoSheetTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in as the user of [email] and opens the magazine's info sheet as its menu does. */
    private fun openSheet(email: String, password: String): ActivityController<GenericFragmentActivity> {
        val home = ReturningUser.openHome(email, password).get()
        // The user's own and contributed magazines, as the app fetches them (e.g. after joining one).
        FlipboardManager.instance.currentUser.refreshMagazines()
        ReturningUser.idleUntil { FlipboardManager.instance.currentUser.findMagazineByRemoteId(BACKYARD_NOTES) != null }
        // From here frames run only as the clock moves on (the sheet's spinners would draw frames without end).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ActivityNavigator.openContributors(home, BACKYARD_NOTES, "magazine_menu")
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup()
    }

    private fun contributors(): List<String> =
        DevServer.edit { it.magazines.getValue(BACKYARD_NOTES).getAsJsonArray("contributors").map { c -> c.asString } }

    @Test
    fun theOwnerListsSharesAndRemovesContributors() {
        val sheet = openSheet("tessa@mail.example", "garden-path-7").get()
        waitFor { "Ruth Calder" in texts() }

        // Inviting shares the magazine's link (the screens started before it are left behind).
        while (shadowOf(sheet).nextStartedActivity != null) continue
        click(app.getString(R.string.invite_contributors_short_button))
        waitFor { shadowOf(sheet).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val share = shadowOf(sheet).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Backyard Notes: http"))

        // Manage, the remove button on Ruth's row, then confirm.
        click(app.getString(R.string.magazine_info_manage_contributors))
        val ruth = nodes().first { it.isClickable() && "Ruth Calder" in textOf(it) }
        nodes().first { n ->
            n.isClickable() && textOf(n).all { it.isEmpty() } && n.boundsInRoot.top >= ruth.boundsInRoot.top &&
                n.boundsInRoot.bottom <= ruth.boundsInRoot.bottom + 1 && n.boundsInRoot.left > ruth.boundsInRoot.center.x
        }.tap()
        settle()
        click(app.getString(R.string.remove_button))
        waitFor { contributors().isEmpty() }
        waitFor { "Ruth Calder" !in texts() }
    }

    @Test
    fun aContributorLeavesTheMagazine() {
        val sheet = openSheet("ruth@mail.example", "night-sky-5")
        // The header names her once, marked as her ("Ruth Calder (you), Tessa Vale"), not again plainly.
        waitFor { texts().any { "Ruth Calder (you)" in it } }
        // Restored after the system stopped it, the screen makes the sheet again, for the same magazine.
        val saved = Bundle()
        sheet.pause().saveInstanceState(saved).stop().destroy()
        Robolectric.buildActivity(GenericFragmentActivity::class.java, sheet.intent).setup(saved)
        waitFor { texts().any { "Ruth Calder (you)" in it } }
        assertEquals(1, Regex("Ruth Calder").findAll(texts().single { "(you)" in it }).count())
        click(app.getString(R.string.magazine_info_leave_contributors))
        click(app.getString(R.string.community_group_confirm_leave))
        waitFor { contributors().isEmpty() }
        waitFor { FlipboardManager.instance.currentUser.findMagazineByRemoteId(BACKYARD_NOTES) == null }
        assertNull(FlipboardManager.instance.currentUser.findMagazineByRemoteId(BACKYARD_NOTES))
    }

    private companion object {
        const val BACKYARD_NOTES = "flipboard/magazine%2F5001"
    }
}
