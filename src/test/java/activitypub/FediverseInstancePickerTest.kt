package activitypub

import androidx.lifecycle.ViewModelProvider
import app.altavo.login.ErrorType
import devserver.DevServerTest
import flipboard.activities.GenericFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Waits.waitFor

/**
 * The fediverse instance picker's check against the stand-in server (which logs in to
 * "leafstack.example"): the model a screen's view model factory (the app's dependency graph) makes
 * lets a known instance go on to its login, and refuses an unknown one with the picker's
 * no-instance error.
 */
@RunWith(RobolectricTestRunner::class)
class FediverseInstancePickerTest : DevServerTest() {

    @Test
    fun knownInstanceGoesOnToLoginAndUnknownIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val intent = GenericFragmentActivity.createIntent(app, null, GenericFragmentActivity.TYPE_LICENSES, "test")
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(screen)[ActivityPubLoginViewModel::class.java]

        var loginHost: String? = null
        viewModel.login("mastodon", "leafstack.example") { loginHost = it }
        waitFor { !viewModel.loadingState().isLoading }
        assertEquals("leafstack.example", loginHost)
        assertEquals(ErrorType.NONE, viewModel.loadingState().error)

        var refusedHost: String? = null
        viewModel.login("mastodon", "nowhere.example") { refusedHost = it }
        waitFor { !viewModel.loadingState().isLoading }
        assertNull(refusedHost)
        assertEquals(ErrorType.NO_INSTANCE, viewModel.loadingState().error)

        // Dismissing the alert clears it.
        viewModel.cancelLogin()
        assertEquals(ErrorType.NONE, viewModel.loadingState().error)
    }

}
