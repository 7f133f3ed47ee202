/*
 * Drives the dialogs shown at first launch and records first-launch and sign-in usage events.
 * showFirstRunDialogs picks at most one opening dialog, using the launching intent and a one-shot
 * preference. Each path then reaches scheduleDialog, which posts the incompatible-screen check
 * after a delay. shouldWarn limits how often that warning appears, using timestamps kept in the
 * app preferences. The logging methods each build a UsageEvent, most using getMethodData for the
 * user state, and logExit also clears the LaunchFlow sign-in fields after a successful
 * existing-user exit.
 */
package ads

import ui.ViewUtils
import app.launch.LaunchFlow
import androidx.fragment.app.DialogFragment
import ads.SignInManager.SignInMethod
import ads.SignInManager.UserCredential
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder

object FirstLaunchHelper {

    /**
     * Stops the compatibility check from being posted twice. It is set when the check is posted
     * and cleared only when the delayed call finds the activity inactive, so after the check runs
     * on an active activity, later scheduleDialog calls do nothing while this object lives.
     */
    private var dialogShowing = false

    // Allows a warning at most once a week per kind and at most once a day overall.
    private fun shouldWarn(which: String): Boolean {
        val lastSeenMillis = System.currentTimeMillis()
        val sharedPreferences = FlipboardManager.getInstance().getPrefs()
        val whichMillis = sharedPreferences.getLong("warned_$which", 0)
        // Per-kind limit first: if warned_compat was saved three days ago, 3 is under 7, so this
        // returns false without touching warned_last. A stored 0 means never warned and skips the
        // check.
        if (whichMillis > 0 && lastSeenMillis < whichMillis + 7 * 24 * 3600 * 1000) {
            return false
        }
        val lastMillis = sharedPreferences.getLong("warned_last", 0)
        // Limit across all kinds: a warning of any kind five hours ago blocks this one even when
        // its own week has passed.
        if (lastMillis > 0 && lastSeenMillis < lastMillis + 24 * 3600 * 1000) {
            return false
        }
        // Both timestamps are written only when a warning is granted, so refusals never extend
        // either waiting period.
        val editor = sharedPreferences.edit()
        editor.putLong("warned_last", lastSeenMillis)
        editor.putLong("warned_$which", lastSeenMillis)
        editor.apply()
        return true
    }

    private fun scheduleDialog(flipboardActivity: FlipboardActivity, delay: Long) {
        if (!dialogShowing) {
            dialogShowing = true
            FlipboardManager.getInstance().postDelayed(delay) {
                showIncompatibleDialog(flipboardActivity)
            }
        }
    }

    private fun showIncompatibleDialog(flipboardActivity: FlipboardActivity) {
        // The activity may have gone inactive during the delay, and clearing the flag lets a later
        // call schedule the check again.
        if (!flipboardActivity.isActive()) {
            dialogShowing = false
            return
        }
        // Because of the short-circuit, shouldWarn runs only for unsupported screens, so supported
        // devices never use up the warning slots.
        if (!FlipboardManager.getInstance().isScreenSupported() && shouldWarn("compat")) {
            ErrorDialogBuilder().apply {
                setPositiveButton(R.string.ok_button)
                setMessage(R.string.incompatible_device)
            }.show(flipboardActivity.getSupportFragmentManager(), "incompatible")
        }
    }

    /**
     * Shows the account-required dialog when the intent asks for it, otherwise the post-smartlink
     * message when its flag is set, otherwise no dialog. The compatibility check follows 300 ms
     * after OK on a dialog, or 1500 ms after this call when no dialog is shown.
     */
    @JvmStatic
    fun showFirstRunDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.getIntent()
        if (ViewUtils.getBooleanExtra(intent, "extra_show_invite_dialog", false)) {
            ErrorDialogBuilder().apply {
                setTitle(R.string.first_launch_required_title)
                setMessage(R.string.first_launch_required_message)
                setPositiveButton(R.string.ok_button)
                setCancelable(false)
                setListener(object : AlertListener() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        scheduleDialog(flipboardActivity, 300)
                    }
                })
            }.show(flipboardActivity.getSupportFragmentManager(), "account_required")
        } else {
            val sharedPreferences = FlipboardManager.getInstance().getPrefs()
            if (sharedPreferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
                val editor = sharedPreferences.edit()
                // The flag is removed before the dialog is shown, so the message appears once even
                // if OK is never tapped.
                editor.remove("show_firstlaunch_smartlink_message")
                editor.apply()
                ErrorDialogBuilder().apply {
                    setPositiveButton(R.string.ok_button)
                    setMessage(R.string.first_launch_after_smartlink_message)
                    setTitle(R.string.first_launch_get_started_button)
                    setCancelable(false)
                    setListener(object : AlertListener() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            scheduleDialog(flipboardActivity, 300)
                        }
                    })
                }.show(flipboardActivity.getSupportFragmentManager(), "smartlink_message")
            } else {
                scheduleDialog(flipboardActivity, 1500)
            }
        }
    }

    /**
     * Adds each default topic from the first-launch config to the current user in list order,
     * tagged firstlaunch. Nothing happens when the config or its list is null.
     */
    fun addTopicPickerSections() {
        val flConfig = LaunchFlow.firstLaunchConfig
        if (flConfig != null) {
            val sections = flConfig.TopicPickerDefaultSections
            if (sections != null) {
                val user = FlipboardManager.getInstance().getCurrentUser()
                val topicCount = sections.size
                sections.forEachIndexed { i, topic ->
                    val section = Section(topic, topic.title)
                    // The fourth argument is true only for the last topic: with three topics it is
                    // false, false, true.
                    user.addSection(section, -2, true, i == topicCount - 1, "firstlaunch", null, null)
                }
            }
        }
    }

    /**
     * Returns true after showing the no-network dialog so the caller can stop, and returns false
     * without showing anything when connected.
     */
    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        val networkService = FlipboardManager.getInstance().getNetworkService()
        if (networkService.isConnected()) {
            return false
        }
        ErrorDialogBuilder().apply {
            setTitle(R.string.network_not_available)
            setMessage(R.string.audio_error_message_check_internet_connection)
            setPositiveButton(R.string.ok_button)
        }.show(flipboardActivity.getSupportFragmentManager(), "no_network")
        return true
    }

    fun buildEvent(action: EventAction): UsageEvent {
        return UsageEvent.create(action, EventCategory.firstlaunch).apply {
            set(CommonEventData.type, EventDataType.category_selector)
            set(CommonEventData.method, getMethodData())
            set(CommonEventData.nav_from, if (SessionTracker.isFromHomeCarousel()) "home_carousel" else "firstlaunch")
        }
    }

    /**
     * Reports unknown until the user is loaded, then anonymous_user or existing_user.
     */
    fun getMethodData(): MethodEventData {
        val user = FlipboardManager.getInstance().getCurrentUser()
        return if (user.isLoaded()) {
            if (user.isAnonymous) MethodEventData.anonymous_user else MethodEventData.existing_user
        } else MethodEventData.unknown
    }

    /**
     * Inside first launch, nav_from is fixed to continue and the method to unknown. Elsewhere,
     * navFrom and getMethodData are used.
     */
    fun logEnter(inFirstLaunch: Boolean, page: String, navFrom: String, usageCategory: EventCategory) {
        UsageEvent.create(EventAction.enter, usageCategory).apply {
            set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
            set(CommonEventData.method, if (inFirstLaunch) MethodEventData.unknown else getMethodData())
            set(CommonEventData.type, EventDataType.connect)
            set(CommonEventData.url, page)
            submit(true)
        }
    }

    /**
     * When success is 0, the method follows the logEnter rules. Any other value records
     * existing_user or new_user. Example: success 1 with isExistingUser false logs new_user, skips
     * the device-id block and fires the Adjust event.
     */
    fun logExit(inFirstLaunch: Boolean, usageCategory: EventCategory, page: String, navFrom: String, signInMethod: SignInMethod?, isExistingUser: Boolean, userCredential: UserCredential?, success: Int) {
        UsageEvent.create(EventAction.exit, usageCategory).apply {
            set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
            set(CommonEventData.method, if (success == 0) { if (inFirstLaunch) MethodEventData.unknown else getMethodData() } else { if (isExistingUser) MethodEventData.existing_user else MethodEventData.new_user })
            set(CommonEventData.target_id, signInMethod)
            set(CommonEventData.type, EventDataType.connect)
            set(CommonEventData.success, success)
            // Smart Lock details are added only for a successful exit whose credential came from
            // Smart Lock, and they mark a saved credential or a sign-in hint.
            if (success == 1 && userCredential != null && userCredential.fromSmartLock) {
                set(CommonEventData.partner_id, "smartlock")
                set(CommonEventData.item_type, if (userCredential.isSavedCredential) "saved_credential" else "sign_in_hint")
            }
            set(CommonEventData.url, page)
            // After a successful existing-user exit, the stored device id is attached and all four
            // LaunchFlow values are cleared, so no later event can reuse them.
            if (success == 1 && isExistingUser) {
                val deviceId = LaunchFlow.deviceId
                if (deviceId != null) {
                    set(CommonEventData.section_id, deviceId)
                }
                LaunchFlow.deviceId = null
                LaunchFlow.userId = null
                LaunchFlow.email = null
                LaunchFlow.sessionToken = null
            }
            submit()
        }
        if (!isExistingUser && success == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Records which sign-in method was tapped, with the same nav_from and method rules as
     * logEnter.
     */
    fun logTapAction(inFirstLaunch: Boolean, usageCategory: EventCategory, navFrom: String, signInMethod: SignInMethod) {
        UsageEvent.create(EventAction.tap_action, usageCategory).apply {
            set(CommonEventData.nav_from, if (inFirstLaunch) "continue" else navFrom)
            set(CommonEventData.method, if (inFirstLaunch) MethodEventData.unknown else getMethodData())
            set(CommonEventData.target_id, signInMethod)
            set(CommonEventData.type, EventDataType.connect)
            submit()
        }
    }
}
