/*
 * Checks two settings entries reached through SettingsScreens: the widgets screen's add-to-home
 * action and the Help entry. The widget test turns on pin support in the shadow AppWidgetManager
 * before opening settings, then counts the widget ids registered for FlipboardWidgetMedium. The
 * help test signs in user 1001 first and then reads the intent that settings starts.
 */
package app.settings

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import app.settings.SettingsScreens.open
import app.settings.SettingsScreens.tap
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.widget.FlipboardWidgetMedium
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.HelpScreenActivity
import support.HelpshiftSdk
import testing.Waits.waitFor

/** The widgets screen pins the app's widget through the launcher; Help opens the help desk's FAQs for the signed-in user (its stand-in's screen). */
@RunWith(RobolectricTestRunner::class)
class SettingsWidgetAndHelpTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun widgetsScreenAsksTheLauncherToPinTheWidget() {
        val widgets = AppWidgetManager.getInstance(app)
        // With pinning unsupported, no widget id would be registered and the count below would be
        // 0.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        val settings = open()
        settings.tap(R.string.widget_settings)
        settings.tap(R.string.add_widget_to_home)
        // One id for the medium widget's provider shows that the add action pinned exactly one
        // widget.
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(app, FlipboardWidgetMedium::class.java)).size)
    }

    @Test
    fun helpOpensTheFaqsForTheSignedInUser() {
        FlipboardManager.instance.setUser(User("1001"))
        // Waits until the signed-in user has a flipboard account before settings opens.
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
        val settings = open()
        settings.tap(R.string.settings_help_and_contact_us_title)
        // The help desk was started with the app; Help opens its screen of the FAQs, for Tessa.
        assertTrue(HelpshiftSdk.isInstalled)
        val help = shadowOf(settings).nextStartedActivity
        assertEquals(HelpScreenActivity::class.java.name, help.component?.className)
        // EXTRA_LINES carries the help screen's text lines. containsAll tolerates other lines and
        // any order, and the whole list is the failure message.
        val lines = help.getStringArrayListExtra(HelpScreenActivity.EXTRA_LINES)!!
        assertTrue(lines.toString(), lines.containsAll(listOf("Asked for: the FAQs", "userId: 1001", "userEmail: tessa@mail.example")))
    }
}
