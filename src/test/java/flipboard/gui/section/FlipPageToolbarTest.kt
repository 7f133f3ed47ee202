package flipboard.gui.section

import android.os.Looper
import android.view.View
import devserver.DevServerTest
import devserver.ReturningUser
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.StatusItemViewContract
import intents.IntentExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import settings.NglSettings
import testing.FlipPages.all
import testing.FlipPages.findText
import testing.FlipPages.shownPage
import testing.FlipPages.tapInSheet
import testing.FlipPages.waitFor

/**
 * A section read as flipped pages, by a signed-in reader: the page's toolbar menu acts on the
 * section (Flip into opens the flip composer with the section's link from the server), its title
 * opens the subsection picker (a pick shows that subsection's pages), and a tap on an item opens it.
 */
@RunWith(RobolectricTestRunner::class)
class FlipPageToolbarTest : DevServerTest() {

    /** A hashtag's space with subsection tabs: read as flipped pages, each with its toolbar. */
    private val bikepacking = "flipboard/hashtag%2Fbikepacking"
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun flipMode() {
        NglSettings.isNglEnabled = false
        ReturningUser.signIn()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun open(): SectionActivity =
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, bikepacking, "test")).setup().get()

    private fun toolbar(activity: SectionActivity): FLToolbar? = shownPage(activity)?.headerView?.toolbar

    @Test
    fun flipIntoFromThePagesToolbarMenuOpensTheFlipComposer() {
        val activity = open()
        waitFor { toolbar(activity)?.menu?.findItem(R.id.section_flip_into)?.isVisible == true }

        toolbar(activity)!!.menu.performIdentifierAction(R.id.section_flip_into, 0)

        // The section's link comes from the server first.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ComposeBridgeActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun theTitleOpensTheSubsectionPickerAndPickingOneShowsItsPages() {
        val activity = open()
        waitFor { toolbar(activity)?.customTitleView != null }

        toolbar(activity)!!.customTitleView!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.findText("bikepacking") != null)
        tapInSheet("Cycling")

        waitFor { shownPage(activity)?.items?.any { it.title == "Keeping a chain clean through winter" } == true }
        assertEquals(listOf("Keeping a chain clean through winter"), shownPage(activity)!!.items.map { it.title })
    }

    @Test
    fun tappingAnItemOnAPageOpensIt() {
        val activity = open()
        fun packingLight(): View? = shownPage(activity)?.let { page -> all(page, StatusItemViewContract::class.java) }
            ?.firstOrNull { it.item?.title == "Packing light for a three-day ride" }?.view
        waitFor { packingLight() != null }

        packingLight()!!.performClick()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened?.component?.className)
        assertEquals("item-bike-1", IntentExtras.getString(opened, IntentExtras.EXTRA_CURRENT_ITEM))
    }
}
