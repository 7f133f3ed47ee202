/*
 * Forwards Firebase Cloud Messaging events to SessionTracker. Incoming message data is posted to
 * the main thread with this service as context, and new tokens are passed straight through.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ads.SessionTracker

class FlipboardFcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Message data is handled on the main thread
        Handler(Looper.getMainLooper()).post { SessionTracker.handleMessageData(this, remoteMessage.data) }
    }

    override fun onNewToken(token: String) {
        SessionTracker.onTokenChanged(token)
    }
}
