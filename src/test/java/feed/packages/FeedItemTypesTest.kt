package feed.packages

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import audio.AudioPlaybackManager
import detail.ImageViewerView
import flipboard.activities.DetailActivity
import flipboard.gui.section.item.AudioView
import intents.IntentExtras
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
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
import org.robolectric.annotation.Config
import settings.NglSettings
import testing.FlipPages
import testing.FlipPages.all
import testing.FlipPages.findText
import testing.FlipPages.shownPage
import java.time.Duration

/**
 * A section's feed shows each of the server's items as the kind of row the feed's code picks for
 * it: a picture as an image row, someone's status as a status row, a section as a section card,
 * under the topic's header and above the feed's end. The data's Wildlife topic serves the other
 * kinds (a section cover, audio, an image, an album, a tweet, a YouTube video, a storyboard): each
 * shows as its row and does its job when tapped, audio on its flipped page too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [testing.PlayingMediaPlayer::class])
class FeedItemTypesTest : DevServerTest() {

    /**
     * Remote id of the topic the first test fills; item files each new item under it.
     */
    private val photography = "flipboard/topic%2Fphotography"

    /**
     * Adds one item to the server's data, or replaces the item with the same id, filed under the
     * photography topic with the given type and creation time; [fill] then adds the fields that
     * item's kind needs. It goes through DevServer.edit, so the next fetch of the section sees it.
     */
    private fun item(id: String, type: String, time: Long, fill: JsonObject.() -> Unit) = DevServer.edit { state ->
        state.items[id] = JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            addProperty("service", "flipboard")
            addProperty("sectionID", photography)
            addProperty("dateCreated", time)
            fill()
        }
    }

    /**
     * Measures and lays out the window at 1080 by 9000 pixels so the feed's rows are laid out as
     * children, then reads each adapter position's view type. Returns an empty list while the
     * feed's list is not yet in the window, so callers can poll it from the first frame.
     */
    private fun rowTypes(activity: android.app.Activity): List<ViewType> {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 9000)
        val adapter = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id)?.adapter ?: return emptyList()
        // Treats each view type int as an index into ViewType.entries, so the adapter's ints must
        // be ViewType ordinals.
        return (0 until adapter.itemCount).map { ViewType.entries[adapter.getItemViewType(it)] }
    }

    /**
     * Every TextView's text under [view], depth first in child order; buttons and edit fields
     * count as TextViews, and other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eachItemShowsAsTheRowItsKindGets() {
        // The feed holds only this test's items, not the data's stories.
        DevServer.edit { state -> state.items.values.removeIf { it.get("sectionID")?.asString == photography } }
        // The creation times fall from photo-1 to photo-3, the same order as the rows the test
        // expects below.
        item("photo-1", "image", 1766000003L) {
            addProperty("title", "Frost on a spider's web")
            add("image", JsonObject().apply {
                addProperty("largeURL", "https://images.example/frost.jpg")
                addProperty("original_width", 1200)
                addProperty("original_height", 800)
            })
        }
        item("photo-2", "status", 1766000002L) {
            addProperty("text", "Golden hour tonight at the pier.")
            addProperty("authorDisplayName", "Mira Holt")
        }
        // A section item carries the linked section itself under "section", which is what the feed
        // shows as a section card.
        item("photo-3", "section", 1766000001L) {
            addProperty("title", "Astronomy")
            add("section", JsonObject().apply {
                addProperty("remoteid", "flipboard/topic%2Fastronomy")
                addProperty("title", "Astronomy")
                addProperty("feedType", "topic")
            })
        }
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), photography, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The end row shows only once the items have arrived; until then the main looper runs in
        // 20 ms steps, for at most 30 seconds.
        idleUntil(30_000) { rowTypes(activity).contains(ViewType.FEED_ACTIONS) }

        // Header first, then one row per item, then the end row; any other row in the feed fails
        // the check.
        assertEquals(
            listOf(ViewType.FEED_HEADER_TOPIC, ViewType.ITEM_IMAGE, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_SECTION, ViewType.FEED_ACTIONS),
            rowTypes(activity)
        )
        // The rows show what the items say.
        val texts = texts(activity.findViewById(R.id.activepage_wrapper_recyclerview_id))
        // The full list of texts is the failure message, so a mismatch shows what the rows did
        // say.
        assertTrue(texts.toString(), texts.containsAll(listOf("Frost on a spider's web", "Golden hour tonight at the pier.")))
    }

    /**
     * Topic in the server's data whose feed holds one item of each further kind.
     */
    private val wildlife = "flipboard/topic%2Fwildlife"

    /** The Wildlife topic's feed (the data's item kinds) as a user opens it, all its rows laid out. */
    private fun openWildlife(): SectionActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), wildlife, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // Same wait as the first test: the end row marks a loaded feed, and the list has been laid
        // out by the time this returns.
        idleUntil(30_000) { rowTypes(activity).contains(ViewType.FEED_ACTIONS) }
        return activity
    }

    /** The row of the feed showing [text]. */
    private fun SectionActivity.row(text: String): View {
        // findText gives a view below the list showing [text], and the !! fails the test if there
        // is none. Walking up the parents stops at the list's direct child, which is the row
        // itself.
        var view = findViewById<View>(R.id.activepage_wrapper_recyclerview_id).findText(text)!!
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /**
     * The resource id the view's current drawable was created from, so the tests can tell the play
     * and pause icons apart.
     */
    private fun ImageView.shows() = shadowOf(drawable).createdFromResId

    @Test
    fun theDataServesEachKindAsItsRow() {
        val activity = openWildlife()
        // Ten rows in feed order, from the topic header to the end row.
        assertEquals(
            listOf(ViewType.FEED_HEADER_TOPIC, ViewType.FEED_HEADER_PACKAGE_CONDENSED, ViewType.ITEM_SECTION_STORYBOARD, ViewType.ITEM_STATUS_MEDIUM,
                ViewType.ITEM_IMAGE, ViewType.ITEM_POST_LARGE, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_VIDEO_MEDIUM, ViewType.ITEM_POST_LARGE, ViewType.FEED_ACTIONS),
            rowTypes(activity)
        )
        // The section cover heads the feed; the album shows its three pictures.
        assertNotNull(activity.row("Animals and birds near home.").findText("Wildlife"))
        // The album row's image group holds one child view per picture.
        assertEquals(3, activity.row("Spring migration in three pictures").findViewById<ViewGroup>(R.id.package_item_generic_image_group).childCount)
        // A tweet and a YouTube video are named as such.
        val tweet = activity.row("River Watch posted").findViewById<TextView>(R.id.package_item_attribution_reason)
        // compoundDrawables[0] is the left-side drawable, which the tweet's attribution line must
        // carry.
        assertNotNull(tweet.compoundDrawables[0])
        assertNotNull(activity.row("Badgers at the sett").findText("Hedgerow Films on YouTube"))
    }

    @Test
    fun audioInAStatusPlaysThroughThePlaybackManagerAndPauses() {
        val activity = openWildlife()
        val row = activity.row("Recorded this before sunrise.")
        // The audio it carries is named, with its length.
        assertEquals("Owls after dark", row.findViewById<TextView>(R.id.package_item_status_embedded_title).text.toString())
        assertEquals("14:00", row.findViewById<TextView>(R.id.package_item_playback_duration).text.toString())
        val icon = row.findViewById<ImageView>(R.id.package_item_playback_play_pause_icon)
        // Playback state is read from the app's shared playback manager, not from the row.
        val player = AudioPlaybackManager.getInstance(activity)
        assertTrue(icon.isShown)
        // Before the first tap the icon shows the play indicator. Each tap flips both the icon and
        // the manager's playing state, which change asynchronously, so the test polls before each
        // check.
        assertEquals(R.drawable.ic_video_indicator, icon.shows())
        icon.performClick()
        idleUntil { player.isPlaying }
        assertEquals(R.drawable.ic_pause_overlay, icon.shows())
        icon.performClick()
        idleUntil { !player.isPlaying }
        assertEquals(R.drawable.ic_video_indicator, icon.shows())
    }

    @Test
    fun audioOnItsFlippedPagePlaysAndPauses() {
        // Set before the activity is built, so the section opens with this setting already off;
        // the test then reads flipped pages through FlipPages.
        NglSettings.isNglEnabled = false
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), wildlife, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // No page is shown until the feed has loaded.
        FlipPages.waitFor { shownPage(activity) != null }
        // Drags the window's single flip view until the shown page holds an audio item; single()
        // fails if the window has no flip view or more than one.
        while (shownPage(activity)!!.items.none { it.isAudio }) FlipPages.drag(all(activity.window.decorView, flipboard.flip.FlipView::class.java).single())
        // The page must hold exactly one audio view; its play overlay is the control that gets
        // tapped.
        val overlay = all(shownPage(activity)!!, AudioView::class.java).single().findViewById<ImageView>(R.id.item_play_overlay)
        overlay.performClick()
        // Once playing, the overlay switches to the pause image, and it goes back to the play
        // image after the second tap; the manager's state is checked after each.
        FlipPages.waitFor { overlay.shows() == R.drawable.audio_pause_button_inverted }
        assertTrue(AudioPlaybackManager.getInstance(activity).isPlaying)
        overlay.performClick()
        FlipPages.waitFor { overlay.shows() == R.drawable.audio_play_button_inverted }
        assertFalse(AudioPlaybackManager.getInstance(activity).isPlaying)
    }

    @Test
    fun anImageOpensInTheViewerOnBlackAndATapClosesIt() {
        val activity = openWildlife()
        // The first image view in the window. The click goes to the view itself or to its nearest
        // ancestor that has a click listener, which is where a user's tap would land.
        all(activity.window.decorView, View::class.java).first { it.id == R.id.package_item_image_image }.let { image ->
            var v: View = image
            while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
        }
        // The image opens DetailActivity, which the test builds from the intent the feed's
        // activity started.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val viewer = all(detail.window.decorView, ImageViewerView::class.java).single()
        // The detail screen's container background must be a plain black ColorDrawable; any other
        // drawable type fails the cast.
        assertEquals(android.graphics.Color.BLACK, (detail.findViewById<View>(R.id.detail_ad_container).background as android.graphics.drawable.ColorDrawable).color)
        // A tap: down and up at the same time and point, sent straight to the viewer.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, it, 300f, 300f, 0)) }
        // Advances the main looper's clock by one second so that delayed work posted for the tap
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun aStoryboardOpensItsOwnFeed() {
        val activity = openWildlife()
        // Tapping the storyboard row starts a new section screen, and its section id extra names
        // the storyboard.
        activity.row("A year on the marsh").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("flipboard/storyboard%2Fmarsh-year", opened.getStringExtra(IntentExtras.EXTRA_SECTION_ID))
        val storyboard = Robolectric.buildActivity(SectionActivity::class.java, opened).setup().get()
        // The storyboard's feed loads from the server like a topic's, ending with the end row.
        idleUntil(30_000) { rowTypes(storyboard).contains(ViewType.FEED_ACTIONS) }
        assertTrue(texts(storyboard.window.decorView).contains("Winter: the reeds go gold"))
    }

    @Test
    fun aYouTubeVideoOpensOnYouTube() {
        val activity = openWildlife()
        // Tapping the video row hands the video's web address to the system as a VIEW intent
        // instead of opening a screen of the app.
        activity.row("Badgers at the sett").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.youtube.com/watch?v=badgers", opened.dataString)
    }
}
