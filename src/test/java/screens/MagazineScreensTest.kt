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
 * The magazine screens against the stand-in server, for a signed-in user (Tessa, who owns
 * "Backyard Notes" and contributes to nothing): the list shows the server's magazines; a magazine
 * made in the editor is created on the server and shows in the list, an empty title is refused;
 * an edit and a delete are stored on the server.
 */
@RunWith(RobolectricTestRunner::class)
class MagazineScreensTest {

    private lateinit var activity: AppCompatActivity

    @Before
    fun signInAndOpenTheList() {
        val app = RuntimeEnvironment.getApplication()
        DevServer.start(app)
        // Tessa is signed in: the session's user id and the app's current user.
        val requestConfig = RequestConfig(RequestConfig.VERSION_NAME, RequestConfig.deviceHeader())
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(app)
        val sessionStore = SessionStore(app, requestConfig, defaultPreferences, app.getSharedPreferences("session", 0))
        sessionStore.userId = "1001"
        FlipboardManager.instance.currentUser = User("1001")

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
        waitFor { listedTitles() == listOf("Backyard Notes") }
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }

    @Test
    fun aMagazineMadeInTheEditorIsOnTheServerAndInTheList() {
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

        waitFor { listedTitles().size == 2 }
        assertEquals(listOf("Night Sky Log · Private", "Backyard Notes"), listedTitles())
        val stored = DevServer.edit { state -> state.magazines.values.single { it.get("title").asString == "Night Sky Log" } }
        assertEquals("1001", stored.get("ownerid").asString)
        assertEquals("private", stored.get("magazineVisibility").asString)
        assertEquals("What I saw through the telescope.", stored.get("description").asString)
    }

    @Test
    fun anEditAndADeleteAreStoredOnTheServer() {
        openListed("Backyard Notes")
        find<EditText>(R.id.magazine_edit_title).setText("Backyard Diary")
        find<EditText>(R.id.magazine_edit_description).setText("One garden, all year.")
        click(R.id.magazine_edit_save)
        waitFor { listedTitles() == listOf("Backyard Diary") }
        val edited = DevServer.edit { it.magazines.getValue("flipboard/magazine%2F5001") }
        assertEquals("Backyard Diary", edited.get("title").asString)
        assertEquals("One garden, all year.", edited.get("description").asString)

        openListed("Backyard Diary")
        click(R.id.magazine_edit_delete)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { listedTitles().isEmpty() }
        assertFalse(DevServer.edit { "flipboard/magazine%2F5001" in it.magazines })
        assertEquals(
            activity.getString(R.string.magazine_list_empty),
            find<TextView>(R.id.magazine_list_message).text.toString(),
        )
    }

    private fun openListed(title: String) {
        val items = find<LinearLayout>(R.id.magazine_list_items)
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.single { it.text == title }.performClick()
        idle()
    }

    private fun listedTitles(): List<String> {
        val items = activity.findViewById<LinearLayout>(R.id.magazine_list_items) ?: return emptyList()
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
}
