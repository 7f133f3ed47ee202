package app.signin

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.AccountLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import testing.PlayServicesPresent

/**
 * The device's saved passwords (the stand-in store the manifest names): an email login is saved, and
 * the next account screen offers it in the store's picker; the login picked signs in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class SavedPasswordTest : DevServerTest() {

    /** As the start command's device: no framework Credential Manager, so the store is the app's named provider. */
    @Before
    fun deviceStore() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    @Test
    fun emailLoginIsOfferedBackAtTheNextAccountScreen() {
        ReturningUser.signIn()

        val host = Robolectric.buildActivity(ReturningUser.LoginHost::class.java).setup().get()
        app.launch.LaunchFlow.showLogin(host, "test")
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("tessa@mail.example"), (0 until picker.adapter.count).map { picker.adapter.getItem(it).toString() })

        shadowOf(picker).performItemClick(0)
        idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }
}
