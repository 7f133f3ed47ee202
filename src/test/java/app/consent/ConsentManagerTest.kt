package app.consent

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import flipboard.activities.FlipboardActivity
import devserver.DevServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.Waits.waitFor

/**
 * Consent where the app asks for it, on a device in Germany (where the GDPR campaign applies): a
 * screen asks through ConsentManager on resume (as the home screen does), the consent notice shows,
 * and the user's answer is stored and read back as the GDPR consent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE")
class ConsentManagerTest : DevServerTest() {

    private fun View.findButton(label: String): Button? = when {
        this is Button && text.toString() == label -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findButton(label) }
        else -> null
    }

    /** Asks for consent when it comes to the front, as the home screen does. */
    class AskingActivity : FlipboardActivity() {
        override fun onResume() {
            super.onResume()
            ConsentManager.tryRetrieveConsentStatus(this)
        }
    }

    @Test
    fun homeAsksForConsentAndStoresTheAnswer() {
        Robolectric.buildActivity(AskingActivity::class.java).setup()
        assertFalse(ConsentManager.isGdprConsentSatisfied())

        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.findButton("Accept all") != null }
        val accept = ShadowDialog.getLatestDialog().window!!.decorView.findButton("Accept all")
        assertNotNull(accept)
        accept!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ConsentManager.isGdprApplies())
        assertEquals("accept_all", ConsentManager.getGdprConsentString())
        assertTrue(ConsentManager.isGdprConsentSatisfied())
    }
}
