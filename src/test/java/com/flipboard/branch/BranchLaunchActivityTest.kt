/*
 * Checks the Branch deep-link entry against the dev server. The first test resolves a browsable
 * VIEW intent through the package manager to show that the manifest routes it to
 * BranchLaunchActivity. It then starts that activity and reads the intent it hands to
 * LaunchActivity. The referral tests chain the activities by hand, each built from the previous
 * one's next started intent: BranchLaunchActivity, LaunchActivity, HomeCarouselActivity, then
 * SectionActivity. They then press a button on the invite dialog and check the signed-in uid's
 * follows on the server and in the local user.
 */
package com.flipboard.branch

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A Branch link naming a section opens the app through the manifest's deep-link entry, which
 * resolves the session and hands the section on to LaunchActivity; a returning user sees the
 * section with the referral's invite to follow it and the user who shared it.
 */
@RunWith(RobolectricTestRunner::class)
class BranchLaunchActivityTest : DevServerTest() {

    @Test
    fun branchLinkOpensItsSectionThroughLaunchActivity() {
        val app = RuntimeEnvironment.getApplication()
        // remote_id is percent-encoded twice, so decoding the query once turns
        // flipboard%2Ftopic%252Fscience into flipboard/topic%2Fscience, the value asserted below.
        val link = Uri.parse("https://link.branch-stand-in.example/?remote_id=flipboard%2Ftopic%252Fscience")
        val viewIntent = Intent(Intent.ACTION_VIEW, link).setPackage(app.packageName)
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // setPackage limits resolution to this app's own activities; a null result means no intent
        // filter in the manifest matched.
        val resolved = app.packageManager.resolveActivity(viewIntent, 0)
        assertNotNull("the manifest routes the Branch link to an activity", resolved)
        val component = resolved!!.activityInfo
        assertEquals(BranchLaunchActivity::class.java.name, component.name)

        // setup runs the activity through create, start and resume, so its forwarding has already
        // happened when it returns.
        val activity = Robolectric.buildActivity(BranchLaunchActivity::class.java, viewIntent).setup().get()

        // The activity finishes itself once it has started LaunchActivity.
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, next.component?.className)
        assertEquals("flipboard/topic%2Fscience", next.getStringExtra(LaunchActivity.EXTRA_SECTION_ID_TO_OPEN))
    }

    private val astronomy = "flipboard/topic%2Fastronomy"
    private val owen = "flipboard/user%2F1002"

    /**
     * A returning user (following neither) opens Owen's referral link to Astronomy: the section
     * opens from home with the invite dialog over it, both offered and checked.
     */
    private fun openInvite(): Pair<AlertDialog, String> {
        // Signing in comes first so that currentUser has a uid to read and to compare follows
        // against.
        ReturningUser.signIn()
        val uid = FlipboardManager.instance.currentUser.uid!!
        // appendQueryParameter encodes each value, so after decoding the activity receives the
        // astronomy and Owen ids exactly as written in the fields.
        val link = Uri.parse("https://link.branch-stand-in.example/").buildUpon()
            .appendQueryParameter("remote_id", astronomy)
            .appendQueryParameter("section_title", "Astronomy")
            .appendQueryParameter("from_user", owen)
            .appendQueryParameter("from_user_id", "1002")
            .appendQueryParameter("from_user_name", "Owen Marsh")
            .build()
        val app = RuntimeEnvironment.getApplication()
        val branch = Robolectric.buildActivity(BranchLaunchActivity::class.java,
            Intent(Intent.ACTION_VIEW, link).setPackage(app.packageName).addCategory(Intent.CATEGORY_BROWSABLE)).setup().get()
        // Each activity's next started intent becomes the next activity's intent, which reproduces
        // the path the app takes from the link to home.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, shadowOf(branch).nextStartedActivity).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val sectionIntent = shadowOf(home).nextStartedActivity
        // Home opens the section on its own; a different component here means the link's section
        // was not passed along.
        assertEquals(SectionActivity::class.java.name, sectionIntent.component?.className)
        // Clears dialogs shown during the earlier steps, so the search below sees only what
        // SectionActivity shows.
        ShadowDialog.reset()
        Robolectric.buildActivity(SectionActivity::class.java, sectionIntent).setup()
        // The invite is the dialog with the list of what to follow (a launch prompt may show too).
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.listView?.adapter != null }
        assertTrue(dialog.isShowing)
        // The invite lists exactly two entries, the section first and the sharer second.
        assertEquals(2, dialog.listView.adapter.count)
        assertEquals(listOf("#Astronomy", "Owen Marsh"), (0 until 2).map { dialog.listView.adapter.getItem(it).toString() })
        return dialog to uid
    }

    /**
     * Returns the uid's follows on the server as a set, or an empty set when the user has no list.
     */
    private fun followed(uid: String) = DevServer.edit { it.follows[uid].orEmpty().toSet() }

    @Test
    fun referralInviteFollowsTheSectionAndTheSharer() {
        val (dialog, uid) = openInvite()

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Following goes to the server after the click, so the test polls until both ids are on
        // the server.
        ReturningUser.idleUntil { followed(uid).containsAll(listOf(astronomy, owen)) }
        assertTrue(followed(uid).containsAll(listOf(astronomy, owen)))
        val user = FlipboardManager.instance.currentUser
        assertNotNull(user.findSection(astronomy))
        assertNotNull(user.findSection(owen))
    }

    @Test
    fun referralInviteDismissedFollowsNothing() {
        val (dialog, uid) = openInvite()
        val before = followed(uid)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // The dismissal is polled first because the dialog may close after the click returns.
        ReturningUser.idleUntil { !dialog.isShowing }
        assertFalse(dialog.isShowing)
        // Compared against the snapshot taken before the click, so any follows the user already
        // had do not matter.
        assertEquals(before, followed(uid))
        assertEquals(null, FlipboardManager.instance.currentUser.findSection(owen))
    }
}
