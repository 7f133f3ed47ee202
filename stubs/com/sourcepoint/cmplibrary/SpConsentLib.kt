// Stand-in for the Sourcepoint consent SDK (not served here). Its consent service can't be reached,
// so the message it would serve is a plain one made here: for each campaign of the configuration
// that applies on this device (see util/SpUtils.kt) and has no stored answer yet, loading the
// message shows a short notice with "Accept all" and "Reject all"; the answer is stored and the
// client hears of it (onAction, onUIFinished, onConsentReady, onSpFinished), as from the SDK. With
// nothing to ask, the stored consents are reported ready and finished at once. The privacy manager
// shows the same notice again for its campaign, so the answer can be changed. Callbacks run on the
// main thread, after the call returns, as the SDK's do.
package com.sourcepoint.cmplibrary

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sourcepoint.cmplibrary.creation.SpConfig
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ActionType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.util.campaignAppliesHere
import com.sourcepoint.cmplibrary.util.storeApplies
import com.sourcepoint.cmplibrary.util.storeConsent
import com.sourcepoint.cmplibrary.util.storedConsent
import com.sourcepoint.cmplibrary.util.userConsents

class SpConsentLib internal constructor(
    private val config: SpConfig,
    private val activity: Activity,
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
            val pending = config.campaigns.keys.filter { campaign ->
                val applies = campaignAppliesHere(activity, campaign)
                storeApplies(activity, campaign, applies)
                applies && storedConsent(activity, campaign) == null
            }
            if (pending.isEmpty()) {
                val consents = userConsents(activity)
                client.onConsentReady(consents)
                client.onSpFinished(consents)
            } else {
                client.onUIReady(messageView(pending))
            }
        }
    }

    /** Loads privacy manager [pmId] for [campaignType], opened on [pmTab]. */
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        post {
            if (campaignType in config.campaigns && campaignAppliesHere(activity, campaignType)) {
                client.onUIReady(messageView(listOf(campaignType)))
            } else {
                client.onError(IllegalStateException("privacy manager $pmId: ${campaignType.name} does not apply here"))
            }
        }
    }

    /** The notice asking for consent for [campaigns], with its two answers. */
    private fun messageView(campaigns: List<CampaignType>): View {
        val view = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        view.addView(TextView(activity).apply { text = "Your privacy choices" })
        view.addView(TextView(activity).apply {
            text = "We and our partners use cookies and similar data to show you content and ads. " +
                "You can accept or reject this use."
        })
        for ((label, type) in listOf("Accept all" to ActionType.ACCEPT_ALL, "Reject all" to ActionType.REJECT_ALL)) {
            view.addView(Button(activity).apply {
                text = label
                setOnClickListener { answer(view, campaigns, type) }
            })
        }
        return view
    }

    private fun answer(view: View, campaigns: List<CampaignType>, type: ActionType) {
        campaigns.forEach { storeConsent(activity, it, type.name.lowercase()) }
        client.onAction(view, object : ConsentAction {
            override val actionType = type
        })
        val consents = userConsents(activity)
        client.onUIFinished(view)
        client.onConsentReady(consents)
        client.onSpFinished(consents)
    }

    /** Drops pending callbacks; the library is not used after this. */
    fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
    }
}
