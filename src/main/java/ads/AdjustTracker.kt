/*
 * Starts the Adjust SDK in production mode, keeps its attribution values in app preferences, and
 * turns incoming deep links into usage events. initialize must run first. It registers the
 * deep-link and attribution listeners, tags the session with the current user's uid, and hooks
 * activity pause and resume to the SDK. The stored tracker token is appended to each deep link as
 * adjust_t before the event is logged, and promotion links also save their promotion id.
 */
package ads

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import prefs.PreferenceStore

object AdjustTracker {
    /**
     * The tracker token, campaign and ad group are read and written through preferences, so they
     * persist across launches. onAttributionChanged overwrites all three at once.
     */
    var token: String? by PreferenceStore.stringPreference(AppPreferences.preferences(), "adjust_token")
    var adCampaign: String? by PreferenceStore.stringPreference(AppPreferences.preferences(), "adjust_ad_campaign")
    var adGroup: String? by PreferenceStore.stringPreference(AppPreferences.preferences(), "adjust_ad_group")

    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        val config = AdjustConfig(application, appToken, "production")
        config.setOnDeeplinkResponseListener { uri -> onDeeplink(false, uri) }
        config.setOnAttributionChangedListener { attribution -> onAttributionChanged(attribution) }

        Adjust.onCreate(config)

        val uid = FlipboardManager.instance.currentUser.uid
        addUid(uid)

        // Only the pause and resume callbacks do any work, forwarding each activity transition to
        // Adjust so it can track sessions.
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    private fun onDeeplink(launchAfterProcessing: Boolean, uri: Uri): Boolean {
        var uri = uri
        // A stored token wins. Otherwise the SDK's current attribution token, if present, is saved
        // and appended. With neither, the link is left unchanged.
        if (token != null) {
            uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
        } else {
            Adjust.getAttribution().trackerToken?.run {
                token = this
                uri = uri.buildUpon().appendQueryParameter("adjust_t", token).build()
            }
        }

        var from = uri.getQueryParameter("from")
        val sectionId = uri.getQueryParameter("section_id")
        val referUrl = uri.getQueryParameter("refer_url")

        // The event records the final URI including adjust_t. It counts the user as new until
        // OnboardingState reports onboarding as complete.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
            .set(UsageEvent.CommonEventData.url, uri.toString())
            .set(
                UsageEvent.CommonEventData.method, if (!OnboardingState.isOnboardingComplete) {
                    UsageEvent.MethodEventData.new_user
                } else {
                    UsageEvent.MethodEventData.existing_user
                }
            )

        // These optional query values are set on the event only when they are present in the link.
        from?.let { event.set(UsageEvent.CommonEventData.nav_from, it) }
        sectionId?.let { event.set(UsageEvent.CommonEventData.section_id, it) }
        referUrl?.let { event.set(UsageEvent.CommonEventData.refer_url, it) }

        event.submit()

        var promotionId: String? = uri.getQueryParameter("promotion_id")
        // A promotion id is saved only for links whose from parameter is exactly promotion.
        if (from == "promotion" && promotionId != null) {
            AppPreferences.sharedPreferences().edit().putString("install_promotion_id", promotionId).apply()
        }

        // Returns the caller's flag unchanged; the listener registered in initialize always passes
        // false.
        return launchAfterProcessing
    }

    private fun onAttributionChanged(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    fun addUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun addUid(uid: String?) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }
    }
}
