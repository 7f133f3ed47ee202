// Stand-in for the Sourcepoint consent SDK (not served here): what the consent library reports to
// the app while it loads and shows its consent message or privacy manager.
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import org.json.JSONObject

interface SpClient {
    fun onUIFinished(view: View)
    fun onUIReady(view: View)
    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
    fun onMessageReady(message: JSONObject)
    fun onError(error: Throwable)
    fun onConsentReady(consent: SPConsents)
    fun onAction(view: View, consentAction: ConsentAction): ConsentAction
    fun onNoIntentActivitiesFound(url: String)
    fun onSpFinished(sPConsents: SPConsents)
}
