/*
 * Checks that two carousel groups in a section's flipped pages show as tiles, and that a tap on a
 * tile starts SectionActivity for that tile's section. Before each test, flipMode sets the display
 * mode to pages and writes three items into the DevServer state, keyed by id: a post, a group
 * hinted as a discoveryModule with two section items, and a recommendedMagazines group with one
 * magazine. Each test opens the cycling section and polls the laid-out view tree with waitFor
 * until the carousel has its tiles. It then reads the visible titles through shown, clicks a tile
 * and checks the intent that Robolectric's shadow recorded.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.RecommendedMagazinesItemView
import flipboard.gui.section.item.TallDiscoveryCarouselItemView
import intents.IntentExtras
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.NglSettings
import testing.FlipPages
import testing.FlipPages.all

/**
 * The carousels of a section read as flipped pages: a discovery module group shows its sections
 * as tall tiles (ItemAdapter), the recommended-magazines group its magazines as franchise tiles
 * (MagazineFeedAdapter); a tap on a tile opens its section.
 */
@RunWith(RobolectricTestRunner::class)
class CarouselPagesTest : DevServerTest() {

    /**
     * Every seeded item carries this id as its sectionID, and open passes it to
     * SectionActivity.createIntent.
     */
    private val cycling = "flipboard/topic%2Fcycling"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun flipMode() {
        NglSettings.isNglEnabled = false
        // Each JSON string is parsed into a JsonObject and stored under its key, replacing any
        // item already held under that id; each key matches the object's own "id" field.
        DevServer.edit { state ->
            for ((id, json) in mapOf(
                "ride-1" to """{"id": "ride-1", "type": "post", "service": "flipboard", "sectionID": "$cycling", "title": "Ride number 1", "sourceURL": "https://wheels.example/ride-1", "sourceDomain": "wheels.example", "dateCreated": 1765560001}""",
                "cycling-discover" to """{"id": "cycling-discover", "type": "group", "service": "flipboard", "sectionID": "$cycling", "title": "More to ride", "dateCreated": 1765560010,
                    "groupRenderHints": {"preferredLayoutStyle": "discoveryModule"}, "items": [
                    {"type": "section", "title": "Bikepacking", "section": {"remoteid": "flipboard/hashtag%2Fbikepacking", "title": "Bikepacking", "feedType": "hashtag"}},
                    {"type": "section", "title": "Gardening", "section": {"remoteid": "flipboard/topic%2Fgardening", "title": "Gardening", "feedType": "topic"}}]}""",
                "cycling-magazines" to """{"id": "cycling-magazines", "type": "group", "groupType": "recommendedMagazines", "service": "flipboard", "sectionID": "$cycling", "title": "Magazines for riders", "dateCreated": 1765560005, "items": [
                    {"type": "section", "title": "Backyard Notes", "section": {"remoteid": "flipboard/magazine%2F5001", "title": "Backyard Notes", "feedType": "magazine"}}]}""",
            )) state.items[id] = JsonParser.parseString(json).asJsonObject
        }
    }

    /** Lays the screen out until the views of [type] on it satisfy [done]; returns them. */
    private fun <T> waitFor(activity: SectionActivity, type: Class<T>, done: (List<T>) -> Boolean): List<T> {
        // The lambda lays the activity out before it checks, so each poll also sees views attached
        // since the last pass; FlipPages.waitFor decides how long to keep retrying.
        FlipPages.waitFor { FlipPages.layOut(activity); done(all(activity.window.decorView, type)) }
        // A last layout and a fresh lookup after the condition holds, so the returned list comes
        // from the final pass rather than from the views seen inside the lambda.
        FlipPages.layOut(activity)
        return all(activity.window.decorView, type)
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist before
     * waitFor polls them.
     */
    private fun open(): SectionActivity =
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, cycling, "test")).setup().get()

    /**
     * Gives the text only for a view that exists and is VISIBLE; a missing, invisible or gone view
     * gives null, so a title that is present but hidden still fails the assertEquals.
     */
    private fun TextView?.shown() = this?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun aDiscoveryModuleShowsItsSectionsAsTilesThatOpenThem() {
        val activity = open()
        // The wait holds once any module has exactly two tiles, the two section items seeded in
        // cycling-discover; first() then takes the first module found in view order.
        val module = waitFor(activity, DiscoModItemView::class.java) { modules -> modules.any { all(it, TallDiscoveryCarouselItemView::class.java).size == 2 } }
            .first()
        assertEquals("More to ride", module.findViewById<TextView>(R.id.item_disco_mod_title).shown())
        val tiles = all(module, TallDiscoveryCarouselItemView::class.java)
        // The expected order, Bikepacking then Gardening, is the order of the items array in
        // cycling-discover.
        assertEquals(listOf("Bikepacking", "Gardening"), tiles.map { it.findViewById<TextView>(R.id.tile_title_view).shown() })

        // tiles[1] is the Gardening tile, so the started intent must carry Gardening's remoteid.
        tiles[1].performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so a second read would give
        // the next one or null.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/topic%2Fgardening", opened.getStringExtra(IntentExtras.EXTRA_SECTION_ID))
    }

    @Test
    fun recommendedMagazinesShowAsTilesThatOpenTheMagazine() {
        val activity = open()
        // Title views are gathered by id from all TextViews because findViewById stops at the
        // first match while each tile has its own title; hidden ones drop out through shown.
        fun titles(view: RecommendedMagazinesItemView) = all(view, TextView::class.java)
            .filter { it.id == R.id.package_franchise_carousel_item_title }.mapNotNull { it.shown() }
        val magazines = waitFor(activity, RecommendedMagazinesItemView::class.java) { views -> views.any { titles(it).isNotEmpty() } }.first()
        assertEquals("Magazines for riders", magazines.findViewById<TextView>(R.id.item_recommended_magazines_title).shown())
        assertEquals(listOf("Backyard Notes"), titles(magazines))

        // findViewById returns the first tile image; with one magazine seeded, that is the
        // Backyard Notes tile.
        magazines.findViewById<View>(R.id.package_franchise_carousel_item_tile_image).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/magazine%2F5001", opened.getStringExtra(IntentExtras.EXTRA_SECTION_ID))
    }
}
