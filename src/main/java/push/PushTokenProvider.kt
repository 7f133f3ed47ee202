package push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging

/** The device's push messaging token, from Firebase Cloud Messaging. */
object PushTokenProvider {

    /**
     * Asks for the token; [onToken] gets it, or null when it can't be had (no Firebase app is
     * set up on this build or device, or the request failed).
     */
    @JvmStatic
    fun fetchToken(onToken: (String?) -> Unit) {
        val messaging = try {
            FirebaseMessaging.getInstance()
        } catch (e: IllegalStateException) {
            Log.w("push", "no push messaging: ${e.message}")
            null
        }
        if (messaging == null) {
            onToken(null)
            return
        }
        messaging.token.addOnCompleteListener { task ->
            onToken(if (task.isSuccessful) task.result else null)
        }
    }
}
