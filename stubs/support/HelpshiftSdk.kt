// Stand-in for the in-app help desk SDK (FAQs, support chat), which no registry here serves and
// whose service can't be reached: it keeps what the app hands it (install, identity, push token,
// the screens asked for) and shows nothing.
package support

import android.app.Activity
import android.app.Application
import android.util.Log

object HelpshiftSdk {

    private const val TAG = "helpshift"

    var isInstalled: Boolean = false
        private set

    /** The identity given to [login]; null while logged out. */
    var userIdentity: Map<String, String?>? = null
        private set

    var pushToken: String? = null
        private set

    /** The last screen asked for ("conversation", "faqs" or "faq_section:<id>"), for inspection. */
    var lastRequestedScreen: String? = null
        private set

    fun install(application: Application, appId: String, domain: String, config: Map<String, Any>) {
        isInstalled = true
        Log.i(TAG, "install $appId at $domain")
    }

    fun login(identity: Map<String, String?>) {
        userIdentity = identity
    }

    fun logout() {
        userIdentity = null
    }

    fun showConversation(activity: Activity, config: Map<String, Any>) {
        show("conversation")
    }

    fun showFaqs(activity: Activity, config: Map<String, Any>) {
        show("faqs")
    }

    fun showFaqSection(activity: Activity, sectionId: String, config: Map<String, Any>) {
        show("faq_section:$sectionId")
    }

    fun handlePush(data: Map<String, String>) {
        Log.i(TAG, "push ${data["origin"]}")
    }

    fun registerPushToken(token: String) {
        pushToken = token
    }

    private fun show(screen: String) {
        lastRequestedScreen = screen
        Log.i(TAG, "help screen $screen is not available in this build")
    }
}
