// Stand-in for the identity-envelope (ATS) SDK's public entry under its build-time name (the SDK is
// not served here); it hands each call to the SDK's manager (LRAtsManagerHelper).
package ats.helper

import ats.callback.AtsEnvelopeCallback
import ats.callback.AtsInitCallback
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.runBlocking

object AtsHelper {
    /** Starts the SDK; [callback] is told when it is ready or why it is not. */
    fun initialize(configuration: LRAtsConfiguration, callback: AtsInitCallback) {
        LRAtsManagerHelper.start(configuration, callback)
    }

    /** Whether the user agreed to be identified (the app asks before it starts the SDK). */
    fun setConsent(granted: Boolean) {
        LRAtsManagerHelper.setConsent(granted)
    }

    fun getSdkStatus(): SdkStatus = LRAtsManagerHelper.status

    /** Asks for the envelope of [data]; [callback] gets it or the error. */
    fun getEnvelope(data: LRIdentifierData, callback: AtsEnvelopeCallback) {
        LRAtsManagerHelper.requestEnvelope(data, callback)
    }

    /** Puts the SDK back to its state before [initialize]. */
    fun reset() {
        runBlocking { resetSdk() }
    }
}
