package testing

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import devserver.ReturningUser.idleUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device's sign-in apps (stand-ins in stubs/), for the start command's device and the sign-in tests: the Samsung
 * account app, Play services' account picker for Google sign-in, the Facebook app's login (taken as Facebook's with
 * [FacebookAppSigned]), each signed in to the account the stand-in server's data links to a user (Ruth, Tessa, Owen),
 * and Ruth's Twitter account, which Twitter's login (stubs/com/twitter) lets the app use.
 */
object SignInApps {

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(ComponentName("com.osp.app.signin", "com.osp.app.signin.AccountView"))
        val picker = ComponentName("com.google.android.gms", "com.google.android.gms.auth.api.signin.SignInAccountPicker")
        packages.addActivityIfNotPresent(picker)
        packages.addIntentFilterForActivity(picker, IntentFilter("com.google.android.gms.auth.GOOGLE_SIGN_IN").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        packages.addActivityIfNotPresent(ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"))
        val accounts = shadowOf(AccountManager.get(app))
        accounts.addAccount(Account("ruth.calder@galaxy.example", "com.osp.app.signin"))
        accounts.addAccount(Account("tessa.vale@gmail.example", "com.google"))
        accounts.addAccount(Account("owen.marsh.fb", "com.facebook.auth.login"))
        accounts.addAccount(Account("ruthcalder", "com.twitter.android.auth.login"))
    }

    /**
     * The activity that [caller] started for a result, as the device resolves it, runs; after [act] on it (a tap, a
     * back) it has finished, and [caller] gets its result.
     */
    fun answer(caller: Activity, act: (Activity) -> Unit) {
        val request = shadowOf(caller).nextStartedActivityForResult.intent
        val name = RuntimeEnvironment.getApplication().packageManager.resolveActivity(request, 0)!!.activityInfo.name
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), Intent(request))
        shadowOf(controller.get()).setCallingActivity(caller.componentName)
        val answering = controller.setup().get()
        act(answering)
        idleUntil { answering.isFinishing }
        check(answering.isFinishing) { "$name did not answer" }
        shadowOf(caller).receiveResult(request, shadowOf(answering).resultCode, shadowOf(answering).resultIntent)
        controller.pause().stop().destroy()
    }

    /** Taps the view that shows [text] on [screen]. */
    fun tap(screen: Activity, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(screen.window.decorView)!!.performClick()
    }
}
