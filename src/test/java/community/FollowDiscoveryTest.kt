package community

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A community group's follow-discovery list (the topics card in its feed), against the stand-in
 * server, in the group as Owen opens it (his notification): it offers only the topics he does not
 * follow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class FollowDiscoveryTest : DevServerTest() {

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun followDiscoveryListOffersTheTopicsNotFollowed() {
        // Owen follows Gardening and Birdwatching too.
        DevServer.edit { it.follows.getValue("1002") += listOf("flipboard/topic%2Fgardening", "flipboard/topic%2Fbirdwatching") }
        val screen = CommunityGroupTest.openGroup(CommunityGroupTest.openOwensHome())
        fun offered() = screen.window.decorView.all()
            .filterIsInstance<FollowDiscoveryItemView>().filter { it.visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.follow_discovery_list_item_title).text.toString() }
        idleUntil(30_000) { offered().isNotEmpty() }
        assertEquals(listOf("#Home Cooking", "#Photography"), offered())
    }
}
