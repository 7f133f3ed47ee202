package profile

import ads.ActivityNavigator
import ads.reporting.ProfilePageView
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import devserver.DevServerTest
import flipboard.activities.AccountLoginActivityTest
import flipboard.activities.EditProfileActivity
import flipboard.activities.GenericActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import gallenex.ui.GalleNexScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testing.ComposeNodes
import testing.Waits.waitFor

/**
 * Tessa, signed in, opens her profile (ActivityNavigator.openProfile: the home screen's profile
 * tab): it shows her name and bio, her magazine and the counts from the stand-in server (2
 * followers, 2 flips); its create tile opens the magazine creator, and the magazine made there is
 * in the grid at once; a tap on the followers count
 * lists who follows her (Owen and Ruth).
 */
@RunWith(RobolectricTestRunner::class)
class ProfilePageTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (isShown) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /** The profile tab as the app opens it (ActivityNavigator.openProfile). */
    private fun openProfile(): ProfilePageView {
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        ActivityNavigator.openProfile(host, "test")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        return generateSequence(listOf<View>(home.window.decorView)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<ProfilePageView>().first()
    }

    @Test
    fun profileShowsDetailsMagazinesCountsAndFollowers() {
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        manager.setUser(User("1001"))
        waitFor { manager.currentUser.findAccount("flipboard") != null && manager.currentUser.magazines.isNotEmpty() }

        val profile = openProfile()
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

        // The grid's create tile opens the magazine creator, as the floating button does.
        val tiles = ArrayList<View>().also { profile.findViewsWithText(it, "Create a magazine", View.FIND_VIEWS_WITH_TEXT) }
        (tiles.single().parent as View).performClick()
        val creator = shadowOf(profile.context as Activity).nextStartedActivity
        assertEquals(GalleNexScreen.buildIntent(app, false, "profile", null).component, creator?.component)
        // Made there, the magazine is in the grid at once.
        val maker = Robolectric.buildActivity(ComposeBridgeActivity::class.java, creator).setup().get()
        ComposeNodes.waitFor { ComposeNodes.field(maker) != null }
        ComposeNodes.type(ComposeNodes.field(maker)!!, "Seed Swaps")
        ComposeNodes.click(ComposeNodes.all(maker).filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }[1])
        waitFor { profile.layOut(); "Seed Swaps" in profile.texts() }
        // The header keeps off the screen's edge.
        assertTrue(header.findViewById<View>(R.id.profile_header_name).left + header.left >= 16 * app.resources.displayMetrics.density)

        // The followers list.
        followersCount.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<RecyclerView>(R.id.followers_list_recyclerview)
        waitFor { list.layOut(); list.texts().containsAll(listOf("Owen Marsh", "Ruth Calder")) }
    }

    /**
     * Owen (one follower, counted in the singular) saves a new name in Edit Profile, then a new
     * email in Change Email: the tab shows the name, then the banner asking to confirm the address.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun accountChangesReachTheProfileTab() {
        val manager = FlipboardManager.instance
        manager.markFirstLaunchDone()
        manager.setUser(User("1002"))
        waitFor { manager.currentUser.findAccount("flipboard") != null }
        val profile = openProfile()
        val header = profile.profileHeaderView
        waitFor { header.findViewById<TextView>(R.id.profile_header_followers_count).text.toString() == "1 follower" }
        // His picture is a circle with nothing drawn around it.
        val avatar = header.findViewById<ImageView>(R.id.profile_header_avatar)
        // The loader's picture (Picasso's drawable), not the placeholder, once the header has its size.
        waitFor { profile.layOut(); avatar.drawable?.javaClass?.simpleName == "PicassoDrawable" }
        assertEquals(0, Color.alpha((avatar.drawable as BitmapDrawable).bitmap.getPixel(0, 0)))

        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java)).setup().get()
        edit.findViewById<EditText>(R.id.edit_profile_name_edit_text).setText("Owen M. Marsh")
        edit.findViewById<View>(R.id.edit_profile_save_button).performClick()
        waitFor { edit.isFinishing }
        assertEquals("Owen M. Marsh", header.findViewById<TextView>(R.id.profile_header_name).text.toString())

        GenericActivity.launch(profile.context, GenericActivity.PAGE_CHANGE_EMAIL)
        val email = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(profile.context as Activity).nextStartedActivity).setup().get()
        email.findViewById<EditText>(R.id.change_email_new).setText("owen.marsh@mail.example")
        email.findViewById<EditText>(R.id.change_email_password).setText("oak-and-iron-3")
        email.findViewById<View>(R.id.change_email_button).performClick()
        waitFor { email.isFinishing }
        assertTrue(profile.findViewById<View>(R.id.confirm_email_header)?.isShown == true)
    }
}
