package flipboard.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import android.widget.VideoView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ComposeNodes.waitFor
import testing.FlipPages.findText
import testing.FlipPages.layOut

/**
 * A tap on a video in a section's feed opens it the way the video launcher picks: a video file of
 * the server's in the app's player (after its pre-roll step, with the section's other videos up
 * next), any other video in the app that shows its page.
 */
@RunWith(RobolectricTestRunner::class)
class VideoItemTest : DevServerTest() {

    @Test
    fun aVideoFileOfTheServerPlaysInTheAppsPlayer() {
        // The user follows Riverton TV: the player finds the section and its item.
        FlipboardManager.instance.currentUser.addSection(Section(RIVERTON))
        val opened = tapInFeed(RIVERTON, "Riverton bridge reopens after repairs")

        assertEquals(TvVideoActivity::class.java.name, opened.component?.className)
        assertEquals(FILE, opened.getStringExtra(TvVideoActivity.EXTRA_VIDEO_URL))

        // The player's pre-roll step: the first video since the start asks the ad server for an
        // ad before it (the pre-roll manager's decision), then the video plays.
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, opened).setup().get()
        waitFor("the pre-roll query") { DevServer.edit { state -> state.adQueries.any { "placement=preroll" in it["cust_params"].orEmpty().joinToString() && it["feed_id"] == listOf(RIVERTON) } } }
        val video = player.findViewById<VideoView>(R.id.tv_player_video)
        waitFor("the video playing") { shadowOf(video).videoPath == FILE }
        // Under it, up next: the station's other video.
        val list = player.findViewById<RecyclerView>(R.id.tv_player_list)
        waitFor("up next") { layOut(player); list.findText("Riverton farmers market moves indoors for winter") != null }
    }

    @Test
    fun anOutsideVideoOpensInTheAppThatShowsIt() {
        val opened = tapInFeed("flipboard/topic%2Flocal-baymouth", "Baymouth harbour festival draws record crowds")

        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://tv.example/baymouth-festival", opened.dataString)
    }

    /** Opens the section's screen, taps the feed's row titled [title] and returns what it started. */
    private fun tapInFeed(sectionId: String, title: String): Intent {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        waitFor("the row of $title") { row(activity, title) != null }
        row(activity, title)!!.performClick()
        waitFor("a started screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun row(activity: SectionActivity, title: String): View? {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 6000)
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.hasText(title) }
    }

    private fun View.hasText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).hasText(text) }
        else -> false
    }

    private companion object {
        const val RIVERTON = "flipboard/topic%2Flocal-riverton"
        const val FILE = "https://tv.example/media/riverton-bridge.mp4"
    }
}
