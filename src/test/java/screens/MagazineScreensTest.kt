package screens

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import devserver.DevServer
import features.FeatureFlags
import features.FeatureManager
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import http.AuthInterceptor
import http.HttpClientFactory
import http.JsonConverterFactory
import magazine.MagazineModule
import magazine.MagazineServiceFactory
import network.NetworkModule
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.DeviceStore
import session.RequestConfig
import session.SessionProvider
import session.SessionStore
import session.TokenProvider
import session.TokenStore
import session.UserPreferences

/**
 * The magazine screens against the stand-in server, for a signed-in user (Tessa owns "Backyard
 * Notes", Ruth contributes to it): the list shows the server's magazines; a magazine made in the
 * editor is created on the server and shows in the list, an empty title is refused; an edit and a
 * delete are stored on the server; the owner removes a contributor; a contributor leaves.
 */
@RunWith(RobolectricTestRunner::class)
class MagazineScreensTest {

    private lateinit var activity: AppCompatActivity

    @Before
    fun startServer() {
        DevServer.start(RuntimeEnvironment.getApplication())
    }

    /** [userid] is signed in and opens their magazines. */
    private fun openListAs(userid: String) {
        val app = RuntimeEnvironment.getApplication()
        // The user is signed in: the session's user id and the app's current user.
        val requestConfig = RequestConfig(RequestConfig.VERSION_NAME, RequestConfig.deviceHeader())
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        val sessionStore = SessionStore(app, requestConfig, defaultPreferences, app.getSharedPreferences("session", 0))
        sessionStore.userId = userid
        FlipboardManager.instance.currentUser = User(userid)

        // The magazine service as the app's dependency graph makes it (NetworkModule's API client).
        val featureFlags = FeatureFlags(FeatureManager(app.getSharedPreferences("features", 0), emptyMap()) {})
        val passThrough = Interceptor { it.proceed(it.request()) }
        val apiClient = NetworkModule().provideApiClient(
            HttpClientFactory.provideHttpClient(FlipboardManager.instance.networkInterceptors),
            UserPreferences(defaultPreferences),
            passThrough,
            passThrough,
            AuthInterceptor(requestConfig, TokenProvider(TokenStore(defaultPreferences)), SessionProvider(sessionStore),
                DeviceStore(app, requestConfig), featureFlags),
            setOf(JsonConverterFactory.provideJsonConverter()),
        )
        val magazineService = MagazineServiceFactory.provideMagazineService(MagazineModule(), apiClient)

        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val list = MagazineListFragment()
        MagazineListFragmentInjector.injectMagazineService(list, magazineService)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        // Tessa owns "Backyard Notes", Ruth contributes to it.
        waitFor { listedTitles() == listOf("Backyard Notes") }
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }

    @Test
    fun aMagazineMadeInTheEditorIsOnTheServerAndInTheList() {
        openListAs(TESSA)
        click(R.id.magazine_list_create)
        val title = find<EditText>(R.id.magazine_edit_title)
        val done = find<Button>(R.id.magazine_edit_save)
        // No title, no magazine: Done stays off.
        title.setText("   ")
        assertFalse(done.isEnabled)

        title.setText("Night Sky Log")
        find<EditText>(R.id.magazine_edit_description).setText("What I saw through the telescope.")
        find<CheckBox>(R.id.magazine_edit_private).isChecked = true
        assertTrue(done.isEnabled)
        done.performClick()

        waitFor { listedTitles()?.size == 2 }
        // In either order: the app puts the new magazine first, the server's list (read again once the editor closes) last.
        assertEquals(setOf("Night Sky Log · Private", "Backyard Notes"), listedTitles()!!.toSet())
        val stored = DevServer.edit { state -> state.magazines.values.single { it.get("title").asString == "Night Sky Log" } }
        assertEquals("1001", stored.get("ownerid").asString)
        assertEquals("private", stored.get("magazineVisibility").asString)
        assertEquals("What I saw through the telescope.", stored.get("description").asString)
    }

    @Test
    fun anEditAndADeleteAreStoredOnTheServer() {
        openListAs(TESSA)
        openListed("Backyard Notes")
        find<EditText>(R.id.magazine_edit_title).setText("Backyard Diary")
        find<EditText>(R.id.magazine_edit_description).setText("One garden, all year.")
        click(R.id.magazine_edit_save)
        waitFor { listedTitles() == listOf("Backyard Diary") }
        val edited = DevServer.edit { it.magazines.getValue(BACKYARD_NOTES) }
        assertEquals("Backyard Diary", edited.get("title").asString)
        assertEquals("One garden, all year.", edited.get("description").asString)

        openListed("Backyard Diary")
        click(R.id.magazine_edit_delete)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { listedTitles()?.isEmpty() == true }
        assertFalse(DevServer.edit { BACKYARD_NOTES in it.magazines })
        assertEquals(
            activity.getString(R.string.magazine_list_empty),
            find<TextView>(R.id.magazine_list_message).text.toString(),
        )
    }

    @Test
    fun theOwnerRemovesAContributor() {
        openListAs(TESSA)
        openListed("Backyard Notes")
        waitFor { contributorNames() == listOf("Ruth Calder") }
        val row = find<LinearLayout>(R.id.magazine_edit_contributors).getChildAt(0) as LinearLayout
        (row.getChildAt(1) as Button).performClick()
        waitFor { contributorNames().isEmpty() }
        assertEquals(0, DevServer.edit { it.magazines.getValue(BACKYARD_NOTES).getAsJsonArray("contributors").size() })
    }

    @Test
    fun aContributorLeavesASharedMagazine() {
        openListAs(RUTH)
        openListed("Backyard Notes")
        // A contributor can't change the magazine, only leave it.
        assertFalse(find<EditText>(R.id.magazine_edit_title).isEnabled)
        assertEquals(View.GONE, find<View>(R.id.magazine_edit_delete).visibility)
        click(R.id.magazine_edit_leave)
        waitFor { listedTitles()?.isEmpty() == true }
        assertEquals(0, DevServer.edit { it.magazines.getValue(BACKYARD_NOTES).getAsJsonArray("contributors").size() })
    }

    private fun contributorNames(): List<String> {
        val rows = activity.findViewById<LinearLayout>(R.id.magazine_edit_contributors) ?: return emptyList()
        return (0 until rows.childCount).map { ((rows.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString() }
    }

    private fun openListed(title: String) {
        val items = find<LinearLayout>(R.id.magazine_list_items)
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.single { it.text == title }.performClick()
        idle()
    }

    /** The titles the list shows; null while the list is not on screen. */
    private fun listedTitles(): List<String>? {
        val items = activity.findViewById<LinearLayout>(R.id.magazine_list_items) ?: return null
        return (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() }
    }

    private fun click(id: Int) {
        find<View>(id).performClick()
        idle()
    }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The server answers on other threads; the screens take the answers on the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out; listed: ${listedTitles()}" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val TESSA = "1001"
        const val RUTH = "1003"
        const val BACKYARD_NOTES = "flipboard/magazine%2F5001"
    }
}
