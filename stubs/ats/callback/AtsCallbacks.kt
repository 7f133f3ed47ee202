// Stand-in for the identity-envelope (ATS) SDK's callbacks (the SDK is not served here).
package ats.callback

import ats.helper.AtsError
import com.selmemex.ats.model.Envelope

/** Told whether the SDK started. */
interface AtsInitCallback {
    fun onInitResult(success: Boolean, error: AtsError?)
}

/** Told the envelope found for an identifier, or why there is none. */
interface AtsEnvelopeCallback {
    fun onEnvelopeResult(envelope: Envelope?, error: AtsError?)
}
