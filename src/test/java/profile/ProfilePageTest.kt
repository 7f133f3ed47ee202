package profile

import ads.ActivityNavigator
import ads.reporting.ProfilePageView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServerTest
import flipboard.activities.AccountLoginActivityTest
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Waits.waitFor

/**
 * Tessa, signed in, opens her profile (ActivityNavigator.openProfile: the home screen's profile
 * tab): it shows her name and bio, her magazine and the counts from the stand-in server (2
 * followers, 2 flips); a tap on the followers count lists who follows her (Owen and Ruth).
 */
@RunWith(RobolectricTestRunner::class)
class ProfilePageTest : DevServerTest() {

    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (isShown) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun profileShowsDetailsMagazinesCountsAndFollowers() {
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        manager.setUser(User("1001"))
        waitFor { manager.currentUser.findAccount("flipboard") != null && manager.currentUser.magazines.isNotEmpty() }

        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        ActivityNavigator.openProfile(host, "test")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val profile = generateSequence(listOf<View>(home.window.decorView)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<ProfilePageView>().first()
        assertTrue(profile.isShown)

        val header = profile.profileHeaderView
        assertEquals("Tessa Vale", header.findViewById<TextView>(R.id.profile_header_name).text.toString())
        assertEquals("Grows tomatoes, reads about stars.", header.findViewById<TextView>(R.id.profile_header_bio).text.toString())

        // The counts and magazines from the server.
        val followersCount = header.findViewById<TextView>(R.id.profile_header_followers_count)
        waitFor { followersCount.text.contains("2") }
        waitFor { profile.layOut(); "Backyard Notes" in profile.texts() }
        val metricBar = profile.findViewById<ViewGroup>(R.id.profile_header_metric_bar)
        waitFor { metricBar.texts().contains("2") }

        // The followers list.
        followersCount.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<RecyclerView>(R.id.followers_list_recyclerview)
        waitFor { list.layOut(); list.texts().containsAll(listOf("Owen Marsh", "Ruth Calder")) }
    }
}
