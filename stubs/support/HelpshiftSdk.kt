// Stand-in for the in-app help desk SDK (FAQs, support chat), which no registry here serves and
// whose service can't be reached: it keeps what the app hands it (install, identity, push token,
// the screens asked for), and a screen asked for opens HelpScreenActivity, which lists what the app
// asked for and handed on in place of the service's screen.
package support

import android.app.Activity
import android.app.Application
import android.content.Intent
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
        show(activity, "conversation", config)
    }

    fun showFaqs(activity: Activity, config: Map<String, Any>) {
        show(activity, "faqs", config)
    }

    fun showFaqSection(activity: Activity, sectionId: String, config: Map<String, Any>) {
        show(activity, "faq_section:$sectionId", config)
    }

    fun handlePush(data: Map<String, String>) {
        Log.i(TAG, "push ${data["origin"]}")
    }

    fun registerPushToken(token: String) {
        pushToken = token
    }

    /** Opens the stand-in screen with what was asked for and what the app handed on, a line each. */
    private fun show(activity: Activity, screen: String, config: Map<String, Any>) {
        val asked = when {
            screen == "faqs" -> "Asked for: the FAQs"
            screen == "conversation" -> "Asked for: a conversation with support"
            else -> "Asked for: the FAQ section ${screen.substringAfter(':')}"
        }
        val user = userIdentity?.map { (name, value) -> "$name: ${value.orEmpty()}" } ?: listOf("Not signed in")
        val tags = (config["tags"] as? Array<*>)?.takeIf { it.isNotEmpty() }?.let { "tags: ${it.joinToString(", ")}" }
        val fields = (config["customIssueFields"] as? Map<*, *>).orEmpty().map { (name, field) -> "$name: ${(field as? Map<*, *>)?.get("value")}" }
        val lines = ArrayList(listOf(asked) + user + listOfNotNull(tags) + fields)
        activity.startActivity(Intent(activity, HelpScreenActivity::class.java).putStringArrayListExtra(HelpScreenActivity.EXTRA_LINES, lines))
    }
}
