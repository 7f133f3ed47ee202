package activitypub

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.altavo.login.ErrorType
import com.flipboard.composeBridge.ComposeBridgeDependencies
import devserver.DevServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The fediverse instance picker's check against the stand-in server (which logs in to
 * "leafstack.example"): the model the app's view model factory makes lets a known instance go on to
 * its login, and refuses an unknown one with the picker's no-instance error.
 */
@RunWith(RobolectricTestRunner::class)
class FediverseInstancePickerTest : DevServerTest() {

    @Test
    fun knownInstanceGoesOnToLoginAndUnknownIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        val factory = ComposeBridgeDependencies.viewModelFactory(app, ViewModelProvider.NewInstanceFactory())
        val viewModel = factory.create(ActivityPubLoginViewModel::class.java, CreationExtras.Empty)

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

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
