package app.settings

import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatDelegate
import app.settings.SettingsScreens.back
import app.settings.SettingsScreens.open
import app.settings.SettingsScreens.row
import app.settings.SettingsScreens.tap
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import testing.Waits.waitFor

/**
 * The settings list their entries with the choice made under each; a choice made on an entry's
 * screen is stored, shown under the entry, and read where the app applies it.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsChoicesTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The choices live on in the app's objects (the item display mode, the editions): back to their start for the next test. */
    @After
    fun resetChoices() {
        ItemDisplayModeFragment.customTabsEnabled = true
        EditionManager.editions.setAll(emptyList())
        // Set back here, so the next test's start does not recreate this test's screens.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        SettingsScreens.idle()
    }

    @Test
    fun settingsListTheirEntriesWithTheCurrentChoice() {
        // Chosen earlier: images and videos only on tap.
        FlipboardManager.instance.networkService.setMobileDataSetting("ondemand")

        val settings = open()
        assertEquals(app.getString(R.string.settings_mobile_data_not_load_video_and_image), settings.row(R.string.settings_mobile_data).summary)
        assertEquals(app.getString(R.string.item_display_mode_custom_tabs_option), settings.row(R.string.item_display_mode_setting).summary)
        assertEquals(app.getString(R.string.theme_option_follow_system), settings.row(R.string.theme_options_title).summary)
        assertEquals(app.getString(R.string.settings_muted_authors_none), settings.row(R.string.settings_muted_authors_title).summary)
    }

    @Test
    fun colourModeIsStoredShownAndApplied() {
        val settings = open()
        settings.tap(R.string.theme_options_title)
        settings.tap(R.string.theme_option_dark)
        // Applied at once: the screens are shown again in the dark mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        assertEquals(app.getString(R.string.theme_option_dark), open().row(R.string.theme_options_title).summary)
    }

    @Test
    fun mobileDataChoiceDecidesWhetherImagesWait() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED)
        )
        val network = FlipboardManager.instance.networkService
        assertEquals(false, network.shouldLoadImagesOnDemand())

        val settings = open()
        settings.tap(R.string.settings_mobile_data)
        settings.tap(R.string.settings_mobile_data_not_load_video_and_image)
        assertTrue(network.shouldLoadImagesOnDemand())

        settings.back()
        assertEquals(app.getString(R.string.settings_mobile_data_not_load_video_and_image), settings.row(R.string.settings_mobile_data).summary)
    }

    @Test
    fun itemDisplayModeIsStoredAndShown() {
        val settings = open()
        settings.tap(R.string.item_display_mode_setting)
        settings.tap(R.string.item_display_mode_legacy_webview_option)
        assertEquals(false, ItemDisplayModeFragment.customTabsEnabled)

        assertEquals(app.getString(R.string.item_display_mode_legacy_webview_option), open().row(R.string.item_display_mode_setting).summary)
    }

    @Test
    fun editionIsStoredShownAndDecidesTheTopicLanguage() {
        val settings = open()
        waitFor { EditionManager.editions.getAll().isNotEmpty() }
        settings.tap(R.string.settings_content_guide_title)
        settings.tap("Fran\u00e7ais")
        assertEquals("fr_FR", EditionManager.getLocale())
        assertFalse(FlipboardManager.instance.isTopicLocaleMatch)

        val reopened = open()
        waitFor { reopened.row(R.string.settings_content_guide_title).summary == "Fran\u00e7ais" }
    }

    @Test
    fun aSettingsScreenLeftNoLongerFollowsTheEditions() {
        val left = SettingsScreens.openScreen()
        waitFor { EditionManager.editions.getAll().isNotEmpty() }
        left.pause().stop().destroy()
        EditionManager.editions.setAll(emptyList())
        // Opened again, the editions arrive once more: only the open screen takes them (the one
        // left behind, no longer attached, could not read its texts).
        val reopened = open()
        waitFor { EditionManager.editions.getAll().isNotEmpty() }
        SettingsScreens.idle()
        assertEquals(app.getString(R.string.settings_content_guide_none), reopened.row(R.string.settings_content_guide_title).summary)
        assertEquals(emptyList<Throwable>(), ShadowLog.getLogs().mapNotNull { it.throwable })
    }
}
