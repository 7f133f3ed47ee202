/*
 * Shows the first-launch cover screen, logs when it is entered and left, and then sends the user
 * on to login or topic picking. Usage is logged twice on entry: the Branch deep-link callback logs
 * the first entry, and onResume logs later returns. The resumed flag tells the two cases apart. A
 * lifecycle subscription counts background transitions in a shared preference that each enter
 * event reports. When the launch intent asks for it, a subscription to the lengthened Play Store
 * referral URL can open that link and close the cover instead.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import com.flipboard.branch.BranchProvider
import util.AppLifecycle
import rxutil.applySchedulers
import rxutil.asObservable
import lifecycle.bind
import ui.ViewUtils
import flipboard.gui.FirstLaunchCoverView
import flipboard.model.LengthenURLResponse
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.Logger
import ads.FirstLaunchHelper
import helpers.ReferralNavigator
import app.launch.LaunchFlow
import app.di.ActivityComponent
import model.BranchSessionResult
import androidx.lifecycle.ViewModelProvider
import sb.Consumer

class FirstLaunchCoverActivity : FlipboardBaseActivity() {
    /**
     * Injected in onCreate before super.onCreate, and used at the end of onCreate to hand the
     * launch to the deep-link handler.
     */
    lateinit var branchProvider: BranchProvider
    /**
     * True from the end of onCreate until the first onPause, so the first onResume does not log an
     * enter event a second time.
     */
    private var resumed: Boolean = false

    private var navFrom: String? = null
    private var partnerId: String? = null

    private val viewModel: BranchViewModel by viewModels()

    /**
     * Resolved on first use, so the Branch state at the first enter or exit event fixes the
     * category for every later event from this activity.
     */
    private val eventCategory: EventCategory by lazy { resolveEventCategory() }

    private fun resolveEventCategory(): EventCategory {
        return if (viewModel.isBranchFirstLaunch) EventCategory.branch_firstlaunch
        else EventCategory.firstlaunch
    }

    /**
     * Logs a successful exit with the stored navFrom and partnerId. It then routes to first-launch
     * login when account details are pending, and to the topic picker otherwise.
     */
    private fun exitCover() {
        val usage = UsageEvent.create(EventAction.exit, eventCategory)
        usage.set(CommonEventData.type, "cover")
            .set(CommonEventData.success, 1)
            .set(CommonEventData.method, MethodEventData.unknown)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.partner_id, partnerId)
            .submit()
        if (LaunchFlow.hasPendingAccountDetails()) {
            // A missing navFrom is passed as an empty string.
            LaunchFlow.showLoginForFirstLaunch(this, navFrom ?: "")
        } else {
            TopicPickerActivity.start(this)
        }
    }

    private fun onContinueClick(view: View) {
        exitCover()
    }

    private fun logEnter() {
        // The count that ViewCountIncrementer raises, read at enter time; zero if it was never
        // written.
        val viewCount = AppPreferences.sharedPreferences().getInt("app_view_count", 0)
        val usage = UsageEvent.create(EventAction.enter, eventCategory)
        usage.set(CommonEventData.type, "cover")
            .set(CommonEventData.method, MethodEventData.unknown)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.partner_id, partnerId)
            .set(CommonEventData.view_count, viewCount)
        usage.submit()
        // Sends the same source and count to Firebase Analytics as a separate first_launch_cover
        // event.
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        bundle.putInt("quantity", viewCount)
        FlipboardManager.instance.firebaseAnalytics.logEvent("first_launch_cover", bundle)
    }

    private fun onBranchLinkReceived(referralSessionResult: BranchSessionResult?) {
        // The session result is not used; the callback only marks the first entry for logging.
        logEnter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (generatedComponent() as ActivityComponent).injectFirstLaunchCoverActivity(this)
        super.onCreate(savedInstanceState)
        fullscreen = false
        val coverView = FirstLaunchCoverView(this)
        coverView.continueButton.setOnClickListener { onContinueClick(it) }
        setContentView(coverView)
        // Track number of views
        AppLifecycle
            .events()

            // Drop messages that aren't background messages for this activity
            .filter { appLifeCycleMessage ->
                appLifeCycleMessage is AppLifecycle.LifecycleMessage.BackgroundMessage &&
                        appLifeCycleMessage.activity() === this
            }

            // Increment view count
            .doOnNext(ViewCountIncrementer)

            .bind(this)

            .subscribe()
        val startIntent = intent
        // When the reminder notification opened the cover, this is reported to the reminder
        // receiver before the extras are read.
        if (ViewUtils.getBooleanExtra(startIntent, "extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onReminderNotification()
        }
        navFrom = startIntent.getStringExtra("flipboard_nav_from")
        partnerId = startIntent.getStringExtra("usage_partner_id")
        if (startIntent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Measured on the elapsed-realtime clock, so ReferralUrlHandler can time the URL
            // lookup from the moment of subscription.
            val startTime = SystemClock.elapsedRealtime()
            LaunchFlow.urlResponseRelay
                .asObservable()
                .applySchedulers()
                .doOnNext(ReferralUrlHandler(startTime, this))
                .doOnError(IgnoreErrorConsumer)
                .bind(this)
                .subscribe()
        }
        resumed = true
        branchProvider.handleDeepLinkLaunch(this) {onBranchLinkReceived(it)}
    }

    override fun onDestroy() {
        super.onDestroy()
        if (FlipboardManager.instance.isFirstLaunchPref) {
            FirstLaunchReminderReceiver.cancelReminder(this)
        }
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        FirstLaunchHelper.showFirstRunDialogs(this)
        // Runs on every resume, so the reminder is rescheduled each time the cover comes back.
        FirstLaunchReminderReceiver.scheduleReminder(this)
        if (!resumed) {
            // Only re-entries are logged here; onCreate logs through the Branch callback
            logEnter()
        }
    }

    override fun getPageId(): String = "firstlaunch_cover"

    private class ReferralUrlHandler(
        private val startTime: Long,
        private val activity: FirstLaunchCoverActivity,
    ) : Consumer<LengthenURLResponse> {
        /**
         * Opens the lengthened referral URL and finishes, unless the lookup took longer than two seconds.
         */
        override fun accept(lengthenUrlResponse: LengthenURLResponse) {
            // For example, a response 2500 ms after subscription is dropped and the cover stays;
            // one at 1500 ms opens the link and finishes the activity.
            if ((SystemClock.elapsedRealtime() - startTime > 2000L)) {
                if (Logger.debug.isEnabled) {
                    Log.i(Logger.tag, "FirstLaunchCoverActivity handle timeout")
                }
                return
            }
            ReferralNavigator.open(activity, lengthenUrlResponse.result, "firstlaunch", null)
            activity.finish()
        }
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        /**
         * Errors from the referral relay are swallowed, so a failed lookup leaves the cover in
         * place.
         */
        override fun accept(throwable: Throwable) {
        }
    }

    private object ViewCountIncrementer : Consumer<AppLifecycle.LifecycleMessage> {
        override fun accept(appLifeCycleMessage: AppLifecycle.LifecycleMessage) {
            // Read-modify-write of the shared counter, for example 3 becomes 4; apply() persists
            // it asynchronously.
            val viewCount = AppPreferences.sharedPreferences().getInt("app_view_count", 0)
            AppPreferences.sharedPreferences().edit().putInt("app_view_count", viewCount + 1).apply()
        }
    }
}
