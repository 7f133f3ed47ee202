package flipboard.gui.section.header

import ads.ActivityNavigator
import ads.reporting.ProfilePageView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import devserver.DevServer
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
import testing.Waits.waitFor

/**
 * A signed-in user whose email is not confirmed yet sees the confirm-email banner on their profile,
 * with their address below its message; sending the link asks the server to mail it and tells them to check their mail.
 */
@RunWith(RobolectricTestRunner::class)
class ConfirmEmailBannerTest : DevServerTest() {

    @Test
    fun bannerShowsForAnUnconfirmedEmail() {
        DevServer.edit { it.users["1001"]!!.addProperty("confirmedEmail", false) }
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        manager.setUser(User("1001"))
        waitFor { manager.currentUser.findAccount("flipboard") != null }

        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        ActivityNavigator.openProfile(host, "test")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val profile = generateSequence(listOf<View>(home.window.decorView)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<ProfilePageView>().first()

        val banner = profile.findViewById<ConfirmEmailHeaderView>(R.id.confirm_email_header)
        assertTrue(banner.isShown)
        val field = banner.findViewById<EditText>(R.id.confirm_email_user_email)
        assertEquals("tessa@mail.example", field.text.toString())
        // Laid out across a phone's width: the address field lies below the message, inside the banner's padding.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        banner.layout(0, 0, 1080, banner.measuredHeight)
        assertTrue(field.top >= banner.findViewById<View>(R.id.confirm_email_message).bottom)
        assertTrue(field.bottom <= banner.height - banner.paddingBottom)

        banner.findViewById<View>(R.id.confirm_email_confirm_button).performClick()
        waitFor { home.supportFragmentManager.findFragmentByTag("confirm_success_dialog") != null }
    }
}
