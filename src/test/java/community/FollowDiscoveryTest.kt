package community

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A community group's follow-discovery list (the topics card in its feed), against the stand-in
 * server: it offers only the topics the member does not follow there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class FollowDiscoveryTest : DevServerTest() {

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun followDiscoveryListOffersTheTopicsNotFollowed() {
        // Tessa follows Gardening and Birdwatching on the server.
        ReturningUser.signIn()
        val user = FlipboardManager.instance.currentUser
        idleUntil(30_000) { user.findSection("flipboard/topic%2Fgardening") != null && user.findSection("flipboard/topic%2Fbirdwatching") != null }
        val screen = Robolectric.buildActivity(
            SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/community%2Fwindowsill-growers", "test"),
        ).setup().get()
        fun offered() = screen.window.decorView.all()
            .filterIsInstance<FollowDiscoveryItemView>().filter { it.visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.follow_discovery_list_item_title).text.toString() }
        idleUntil(30_000) { offered().isNotEmpty() }
        assertEquals(listOf("#Home Cooking", "#Photography"), offered())
    }
}
