package ats.helper

import app.selmemex.SelmeMexHelper
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import devserver.DevServerTest
import flipboard.service.Account
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The identity-envelope SDK's helpers against its stand-in: the app's envelope lookup loads the
 * SDK and fetches an envelope; once the account changes it resets the SDK; deleting the
 * identifiers empties the SDK's database.
 */
@RunWith(RobolectricTestRunner::class)
class EnvelopeHelpersTest : DevServerTest() {

    private fun signedInWith(email: String) {
        FlipboardManager.instance.currentUser.accounts["flipboard"] = Account("flipboard", "1001", "Tessa Vale", "tessa", null, email)
    }

    @Test
    fun anotherAccountResetsTheSdkAndDeletingForgetsTheIdentifiers() {
        val database = LRAtsManagerHelper.database()!!
        signedInWith("tessa@mail.example")
        val envelope = runBlocking { SelmeMexHelper.getEnvelopeId() }
        assertEquals(SdkStatus.READY, AtsHelper.getSdkStatus())
        assertEquals(listOf(envelope), database.getIdentifiers().map { it.envelope.envelope })

        // Another account: the SDK is put back to its state before it was loaded, and the first
        // account's envelope is not handed on.
        signedInWith("owen@mail.example")
        assertNull(runBlocking { SelmeMexHelper.getEnvelopeId() })
        assertEquals(SdkStatus.NOT_INITIALIZED, AtsHelper.getSdkStatus())
        assertEquals(LREvent.RESET, LRAtsManagerHelper.events.last())
        assertNull(LRAtsManagerHelper.legalRule)
        assertNull(LRAtsManagerHelper.configuration)

        runBlocking { LRAtsManagerHelper.deleteAllIdentifiers() }
        assertEquals(emptyList<Any>(), database.getIdentifiers())
    }
}
