package devserver

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import app.launch.LaunchFlow
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import flipboard.core.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A returning user for tests against the stand-in server: signs in to an account the server holds
 * through the app's own login path (LaunchFlow.showLogin, the account screen, its result), and
 * returns the intent the app then starts (LaunchActivity, which routes a returning user).
 */
object ReturningUser {

    /** A screen of the app that offers login (as the topic picker does). */
    class LoginHost : FlipboardActivity() {
        override fun getPageName(): String = "test_login_host"
    }

    fun signIn(email: String = "tessa@mail.example", password: String = "garden-path-7"): Intent {
        val host = Robolectric.buildActivity(LoginHost::class.java).setup().get()
        LaunchFlow.showLogin(host, "test")
        val started = shadowOf(host).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        login.findViewById<android.view.View>(R.id.account_login_login_email).performClick()
        login.findViewById<EditText>(R.id.account_login_email).setText(email)
        login.findViewById<EditText>(R.id.account_login_password).setText(password)
        login.findViewById<android.view.View>(R.id.account_login_submit).performClick()
        idleUntil { login.isFinishing }
        check(login.isFinishing) { "login did not finish" }
        val shadow = shadowOf(login)
        shadowOf(host).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        return shadowOf(host).nextStartedActivity ?: error("no screen started after login")
    }

    /**
     * A new user signs up on the account screen that [from] started (its next started activity),
     * as the app hands the result back; checks that the app then starts again from LaunchActivity,
     * which routes to home.
     */
    fun signUp(from: android.app.Activity) {
        val loginIntent = shadowOf(from).nextStartedActivity
        check(loginIntent.component?.className == AccountLoginActivity::class.java.name) { "${from.javaClass.simpleName} started $loginIntent" }
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<android.view.View>(R.id.account_login_signup_email).performClick()
        login.findViewById<EditText>(R.id.account_login_name).setText("Ann Reader")
        login.findViewById<EditText>(R.id.account_login_email).setText("ann@mail.example")
        login.findViewById<EditText>(R.id.account_login_password).setText("secret-123")
        login.findViewById<android.view.View>(R.id.account_login_submit).performClick()
        idleUntil { login.isFinishing }
        shadowOf(from).receiveResult(loginIntent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        val relaunch = shadowOf(from).nextStartedActivity
        check(relaunch?.component?.className == LaunchActivity::class.java.name) { "after sign-up: $relaunch" }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, relaunch).setup().get()
        check(shadowOf(launch).nextStartedActivity?.component?.className == HomeCarouselActivity::class.java.name) { "LaunchActivity did not route home" }
    }

    /**
     * Signs in as the user of [email] and starts the app the way it starts after a login: the
     * intent it started, LaunchActivity, and the screen that routes to (home for a returning user).
     */
    fun openHome(email: String = "tessa@mail.example", password: String = "garden-path-7"): ActivityController<HomeCarouselActivity> {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, signIn(email, password)).setup().get()
        val home = shadowOf(launch).nextStartedActivity
        check(home.component?.className == HomeCarouselActivity::class.java.name) { "LaunchActivity started $home" }
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, home).setup().also { awaitSync() }
    }

    /** Waits until the current user's sync has ended (it replaces the user's sections with the server's list). */
    fun awaitSync() {
        var ended = false
        FlipboardManager.instance.currentUser.addObserver { _, status, _ ->
            if (status == User.SyncStatus.SYNC_SUCCEEDED || status == User.SyncStatus.SYNC_FAILED) ended = true
        }
        idleUntil(60_000) { ended }
        check(ended) { "the user's sync did not end" }
    }

    /**
     * Follows [remoteId] and opens it as the app does (SectionActivity); returns the screen and the
     * user's own copy of the section (a sync may have put the server's copy in place of the one
     * added) once its [items] came from the server.
     */
    fun openSection(remoteId: String = "flipboard/topic%2Fgardening", vararg items: String = arrayOf("item-1")): Pair<SectionActivity, Section> {
        val user = FlipboardManager.instance.currentUser
        user.addSection(Section(remoteId))
        val app = RuntimeEnvironment.getApplication()
        val feed = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, remoteId, "test")).setup().get()
        idleUntil(60_000) { items.all { user.findSection(remoteId)?.findItem(it) != null } }
        val section = user.findSection(remoteId)!!
        check(items.all { section.findItem(it) != null }) { "the section's items did not come" }
        return feed to section
    }

    /** Runs the main thread's work until [done] (the server answers on its own threads). */
    fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * [home]'s notifications tab opened, its row whose text starts with [text] once it is listed
     * (the list laid out as a tall screen shows it).
     */
    fun notificationRow(home: HomeCarouselActivity, text: String): View {
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3).performClick()
        val list = home.findViewById<RecyclerView>(R.id.notifications_presenter_list)
        fun row(): View? {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.notification_item_text)?.text?.startsWith(text) == true }
        }
        idleUntil { row() != null }
        return row()!!
    }
}
