// Stand-in for the Sourcepoint consent SDK (not served here). The consent service cannot be reached
// from here: no campaign applies to this device, so loading the consent message reports the (empty)
// stored consents as ready and finished without showing anything, and the privacy manager, which
// would come from that service, fails to load ([SpClient.onError]). Callbacks run on the main thread,
// after the call returns, as the SDK's do.
package com.sourcepoint.cmplibrary

import android.os.Handler
import android.os.Looper
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.util.userConsents

class SpConsentLib internal constructor(
    private val activity: android.app.Activity,
    private val client: SpClient,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var disposed = false

    private fun post(block: () -> Unit) {
        handler.post { if (!disposed) block() }
    }

    /** Loads the consent message for the user [authId] (null: no signed-in user). */
    fun loadMessage(authId: String?) {
        post {
            val consents = userConsents(activity)
            client.onConsentReady(consents)
            client.onSpFinished(consents)
        }
    }

    /** Loads privacy manager [pmId] for [campaignType], opened on [pmTab]. */
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        post {
            client.onError(IllegalStateException("privacy manager $pmId (${campaignType.name}) unavailable: the consent service is not reachable"))
        }
    }

    /** Drops pending callbacks; the library is not used after this. */
    fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
    }
}
