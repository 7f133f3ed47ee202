package flipboard.activities

import android.content.ComponentName
import android.content.Intent
import android.widget.ViewFlipper
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The companion briefing app opens the briefing profile shim by name: it forwards to the signed-in
 * user's profile (the home screen's profile tab), or with page type 1 to the connected accounts,
 * and closes.
 */
@RunWith(RobolectricTestRunner::class)
class BriefingProfileShimTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The intent an outside app sends: the shim named by its component, as the manifest offers it. */
    private fun outsideIntent(): Intent =
        Intent().setComponent(ComponentName(app.packageName, "flipboard.activities.BriefingProfileShim"))

    private fun forward(intent: Intent): Intent {
        val info = app.packageManager.getActivityInfo(intent.component!!, 0)
        assertTrue("the shim is open to other apps", info.exported)
        val shim = Robolectric.buildActivity(BriefingProfileShim::class.java, intent).setup().get()
        assertTrue(shim.isFinishing)
        return shadowOf(shim).nextStartedActivity
    }

    @Test
    fun forwardsToTheProfileOrTheConnectedAccounts() {
        ReturningUser.signIn()

        val profile = forward(outsideIntent())
        assertEquals(HomeCarouselActivity::class.java.name, profile.component?.className)
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, profile).setup().get()
        assertEquals(4, home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)
        assertNotNull(home.findViewById(R.id.profile_page_header))

        val accounts = forward(outsideIntent().putExtra("page_type", 1))
        assertEquals(GenericFragmentActivity::class.java.name, accounts.component?.className)
        val page = Robolectric.buildActivity(GenericFragmentActivity::class.java, accounts).setup().get()
        assertTrue(page.supportFragmentManager.findFragmentById(R.id.generic_fragment_container) is ConnectedAccountsFragment)
        assertEquals(app.getString(R.string.connected_accounts), page.findViewById<flipboard.gui.actionbar.FLToolbar>(R.id.toolbar).title)
    }
}
