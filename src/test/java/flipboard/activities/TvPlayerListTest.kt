/*
 * Drives the TV video screen under Robolectric and reads its list back as plain strings, so each
 * test compares the whole list with an expected order. Each test gets the player's intent, either
 * from VideoLauncher over a fetched section or straight from TvVideoActivity.createIntent, builds
 * the activity from it, and idles until rows() settles. The section tests must fetch the section
 * and wait for its three items before launching, because the launcher is handed an item and its
 * section's ids.
 */
package flipboard.activities

import ads.VideoLauncher
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.fetchNew
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The TV player as a video of a section opens it (VideoLauncher, for a video file the app plays
 * itself), against the stand-in server's "Nature Films": under the video, the list shows the
 * playing video's info, the videos after it and the end notice; picking one plays it and makes it
 * the current one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class TvPlayerListTest : DevServerTest() {

    /** What each row of the list shows: the current video, the header, a video, the end notice. */
    private fun TvVideoActivity.rows(): List<String> {
        // Only the children the RecyclerView has attached are read, not the adapter's items, so a
        // row that is not laid out is missing from the result.
        val list = findViewById<RecyclerView>(R.id.tv_player_list)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            fun text(id: Int) = row.findViewById<TextView>(id)?.text?.toString()
            // The ids are tried in order and the first match wins: the current video's title, then
            // the header, then a video's title. A row with none of them must itself be a TextView,
            // as the end notice is, or the cast throws.
            text(R.id.tv_video_title)?.let { "playing: $it" }
                ?: text(R.id.tv_player_feed_header_title)?.let { "header: $it" }
                ?: text(R.id.tv_player_item_video_title)
                ?: (row as TextView).text.toString()
        }
    }

    @Test
    fun playerListsTheVideosAfterTheCurrentAndPlaysThePickedOne() {
        val films = FlipboardManager.instance.currentUser.getSectionById("flipboard/topic%2Fnature-films")
        fetchNew(films, false, false)
        // All three items must be present: the launch below needs the otters item, and the up-next
        // list comes from the section's items.
        idleUntil(30_000) { films.items.size == 3 }
        val otters = films.items.first { it.id == "item-film-1" }

        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        VideoLauncher.startVideo(host, films.remoteId, films.remoteId, otters.idString, otters, otters.videoUrl, "layout_item", true, false)
        // The launcher only asks the host to start the player, so the player is built from the
        // intent the host recorded as started.
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val video = player.findViewById<VideoView>(R.id.tv_player_video)
        assertEquals("https://tv.example/films/otters.mp4", shadowOf(video).videoPath)
        val firstList = listOf(
            "playing: Otters of the northern coast", "header: Up next",
            "How beavers build a dam", "Night flight of the barn owl", "No more videos",
        )
        // With otters, beavers and owl in the section and otters playing, the rows are otters as
        // current, the header, beavers, owl and the end notice.
        idleUntil(30_000) { player.rows() == firstList }
        assertEquals(firstList, player.rows())

        // The reader picks the beavers.
        val list = player.findViewById<RecyclerView>(R.id.tv_player_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_player_item_video_title)?.text == "How beavers build a dam" }
            .performClick()
        // Once beavers is picked, only owl comes after it; otters, which comes before it, is no
        // longer listed.
        val picked = listOf("playing: How beavers build a dam", "header: Up next", "Night flight of the barn owl", "No more videos")
        idleUntil(30_000) { player.rows() == picked }
        assertEquals(picked, player.rows())
        assertEquals("https://tv.example/films/beavers.mp4", shadowOf(video).videoPath)
    }

    @Test
    fun aVideoOpenedOnTheReusedPlayerPlaysThere() {
        val films = FlipboardManager.instance.currentUser.getSectionById("flipboard/topic%2Fnature-films")
        fetchNew(films, false, false)
        idleUntil(30_000) { films.items.size == 3 }
        val (otters, beavers) = listOf("item-film-1", "item-film-2").map { id -> films.items.first { it.id == id } }
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        VideoLauncher.startVideo(host, films.remoteId, films.remoteId, otters.idString, otters, otters.videoUrl, "layout_item", true, true)
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        VideoLauncher.startVideo(host, films.remoteId, films.remoteId, beavers.idString, beavers, beavers.videoUrl, "layout_item", true, true)
        // The second launch's intent goes to the same activity through newIntent instead of a new
        // build, so the player already open must switch to beavers.
        player.newIntent(shadowOf(host).nextStartedActivity)
        assertEquals("https://tv.example/films/beavers.mp4", shadowOf(player.get().findViewById<VideoView>(R.id.tv_player_video)).videoPath)
        val beaversFirst = listOf("playing: How beavers build a dam", "header: Up next", "Night flight of the barn owl", "No more videos")
        idleUntil(30_000) { player.get().rows() == beaversFirst }
        assertEquals(beaversFirst, player.get().rows())
    }

    @Test
    fun videoOpenedOutsideAnySectionListsNothingAfterIt() {
        // Only a URL, a MIME type and a layout are given, and the nulls leave no section, so there
        // are no videos to follow.
        val intent = TvVideoActivity.createIntent(
            RuntimeEnvironment.getApplication(), "https://tv.example/films/otters.mp4", "video/mp4", "layout_item",
            null, null, null, false, null,
        )
        val player = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup().get()
        idleUntil { player.rows().isNotEmpty() }
        // Exactly one row, the end notice, is expected: there is no current-video row and no
        // header.
        assertEquals(listOf("No more videos"), player.rows())
    }
}
