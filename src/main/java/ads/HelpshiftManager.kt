/*
 * Connects the app to the Helpshift SDK. initialize installs the SDK and, if no push token has
 * been registered yet, fetches one and passes it on. Each screen opener first logs the user in or
 * out from the current account, then opens the SDK screen with a map of tags and device fields
 * built from the launching activity. handleNotification hands pushes back to the SDK.
 */
package ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import prefs.PreferenceStore
import ui.ViewUtils
import flipboard.core.R as AppResources
import flipboard.service.Account
import flipboard.service.AppPreferences
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import push.PushTokenProvider
import support.HelpshiftSdk
import util.DeviceInfo
import util.Lazy
import java.util.Locale

/**
 * Utility class to manage authenticating users via Helpshift.
 */
object HelpshiftManager {

    /**
     * Stored as a preference so registration survives restarts; storeTokenAndRegister sets it to
     * true, and while it is false every initialize asks for a token again.
     */
    private var isFcmTokenRegistered: Boolean by Lazy {
        PreferenceStore.booleanPreference(AppPreferences.sharedPreferences(), "helpshift_x_fcm_key_registered", false)
    }

    /**
     * Produces "tags", holding "bundled" for bundled builds and the full locale string such as
     * zh_CN when the language is Chinese. It also produces "customIssueFields", where each value
     * is a singleline entry.
     */
    private fun Context.buildCustomIssueFields(): Map<String, Any> = mutableMapOf<String, Any>().apply {
        val currentLocale: Locale = Locale.getDefault()
        this["tags"] = arrayListOf<String>().apply {
            if (ViewUtils.isBundledBuild(this@buildCustomIssueFields)) {
                add("bundled")
            }
            if (Locale.CHINESE.language == currentLocale.language) {
                add(currentLocale.toString())
            }
        }.toTypedArray()

        this["customIssueFields"] = mutableMapOf<String, Any>().apply {
            val accessor = FlipboardManager.instance
            this["udid"] = mapOf("type" to "singleline", "value" to accessor.getUdid())
            this["tuuid"] = mapOf("type" to "singleline", "value" to accessor.getTuuid())
            this["ui_style"] = mapOf("type" to "singleline", "value" to accessor.getNavigationStyle().name)
            val display = DeviceInfo.displayMetrics
            // For example, a 1080 by 1920 screen at density 3.0 gives "1080x1920,
            // densityScale=3.0".
            this["display_info"] = mapOf(
                    "type" to "singleline",
                    "value" to "${display.widthPixels}x${display.heightPixels}, densityScale=${display.density}")
            this["font_scale"] = mapOf("type" to "singleline", "value" to display.scaledDensity.toString())
            this["content_guide_edition"] = mapOf("type" to "singleline", "value" to EditionManager.getEdition())
        }
    }

    /**
     * Runs before every screen opens, so a login or logout since the last call is picked up. Email
     * and name are null when no matching account is found.
     */
    private fun updateUserIdentity() {
        val user = FlipboardManager.instance.currentUser
        if (user.isAnonymous) {
            // Anonymous user, no identity to pass on
            HelpshiftSdk.logout()
        } else {
            val account: Account? = user.findAccount("flipboard")
            HelpshiftSdk.login(mapOf(
                    "userId" to user.uid,
                    "userEmail" to account?.email,
                    "userName" to account?.name
            ))
        }
    }

    /**
     * The usage event is submitted before the identity update and the conversation screen, with
     * nav_from set to the caller's value.
     */
    @JvmStatic
    fun showHelpshiftChat(activity: Activity, navFrom: String) {
        val usageEvent: UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        updateUserIdentity()
        HelpshiftSdk.showConversation(activity, activity.buildCustomIssueFields())
    }

    @JvmStatic
    fun showFaqs(activity: Activity) {
        updateUserIdentity()
        HelpshiftSdk.showFaqs(activity, activity.buildCustomIssueFields())
    }

    /**
     * Phones lock the SDK screens to portrait; other devices keep the default orientation.
     */
    fun initialize(application: Application) {
        val config = mutableMapOf<String, Any>(
                "notificationIcon" to AppResources.drawable.flipboard_status_bar
        )
        with(FlipboardManager.instance) {
            if (isPhone) {
                config["screenOrientation"] = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            HelpshiftSdk.install(
                    application, if (isBoxerApp) "YOUR_BOXER_HELPSHIFT_APP_ID" else "YOUR_HELPSHIFT_APP_ID",
                    "app.helpshift.example", config
            )
        }
        if (!isFcmTokenRegistered) {
            // A null token is skipped, so the flag stays false and the next initialize tries
            // again.
            PushTokenProvider.fetchToken { token -> token?.let { storeTokenAndRegister(it) } }
        }
    }

    /**
     * Forwards the message to Helpshift if it originated from Helpshift.
     *
     * @param data the data that is being received in the push notification
     * @return true if the notification was handled
     */
    fun handleNotification(data: Map<String, String>): Boolean {
        // Only data with origin equal to "helpshift" goes to the SDK; true tells the caller the
        // push was consumed.
        return if (data["origin"] == "helpshift") {
            HelpshiftSdk.handlePush(data)
            true
        } else {
            false
        }
    }

    fun storeTokenAndRegister(token: String) {
        isFcmTokenRegistered = true
        HelpshiftSdk.registerPushToken(token)
    }

    /**
     * publishId is passed as the FAQ section to open.
     */
    fun showPublishSupport(activity: Activity, publishId: String) {
        updateUserIdentity()
        HelpshiftSdk.showFaqSection(activity, publishId, activity.buildCustomIssueFields())
    }
}
