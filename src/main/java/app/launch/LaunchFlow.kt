/*
 * Drives the first-launch and login flow and the privacy-policy update dialog. The login entry
 * points open AccountLoginActivity and pass its LoginResult to handleLoginComplete. On success
 * they restart LaunchActivity in a fresh task. The shared topics list feeds both
 * loadFirstLaunchSections and the cover-story subscription in handleLoginComplete, so it must be
 * filled before either runs. privacyPolicyLastSeenSeconds is written by markPrivacyPolicySeen and
 * read by showPrivacyPolicyUpdateDialog, which controls whether the dialog appears again.
 */
package app.launch

import Mb.c_2
import Mb.e_2
import ads.ActivityNavigator
import ads.FirstLaunchHelper
import ads.OnboardingState
import ads.SignInManager
import ads.setTitleRes
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import util.Lazy
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.io.FlipNetwork
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import prefs.PreferenceStore
import rx.EmptyConsumer
import rxutil.SignalSubject
import time.TimeUtils

object LaunchFlow {

    var deviceId: String? = null
    var sessionToken: String? = null
    var userId: String? = null
    var email: String? = null

    val stateSubject = SignalSubject<LaunchState>()

    /**
     * Chosen topics, and an empty list skips both section creation and the subscription call; each
     * topic becomes a Section, and its remoteid is subscribed to cover stories for new users.
     */
    var topics = listOf<TopicInfo>()

    @JvmField
    var urlResponseRelay: e_2<LengthenURLResponse> = c_2.V0<LengthenURLResponse>().T0()

    /**
     * Backed by a long preference that defaults to 0L, so before the first stamp any non-negative
     * update timestamp counts as unseen.
     */
    var privacyPolicyLastSeenSeconds: Long by Lazy {
        PreferenceStore.longPreference(AppPreferences.getPreferences(), "pref_key_privacy_policy_last_seen_seconds", 0L)
    }

    /**
     * A failed result does nothing, so the user stays wherever the login activity left them.
     */
    private fun handleFirstLoginResult(navFrom: String, activity: FlipboardActivity, loginResult: LoginResult) {
        if (loginResult.success) {
            handleLoginComplete(loginResult.loggedIntoExistingAccount, navFrom)
            val intent = LaunchActivity.createIntent(activity, navFrom)
            // NEW_TASK together with CLEAR_TASK discards the existing task, so back navigation
            // cannot return to the screens that led to login.
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            intent.putExtra("from_first_launch", true)
            activity.startActivity(intent)
        }
    }

    private fun launchAfterLogin(navFrom: String, activity: FlipboardActivity, loginResult: LoginResult) {
        if (loginResult.success) {
            handleLoginComplete(loginResult.loggedIntoExistingAccount, navFrom)
            val intent = LaunchActivity.createIntent(activity, navFrom)
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            intent.putExtra("from_first_launch", true)
            activity.startActivity(intent)
        }
    }

    /**
     * Opens login in sign-up mode with no skip button under request code 123, and the lambda
     * receives the LoginResult.
     */
    fun showLoginForFirstLaunch(activity: FlipboardActivity, navFrom: String) {
        AccountLoginActivity.startForResult(
            activity,
            navFrom,
            startWithSignUp = true,
            showSkipButton = false,
            requestCode = 123
        ) {
            handleFirstLoginResult(navFrom, activity, it)
        }
    }

    /**
     * Same as the first-launch entry, but existing accounts are allowed.
     */
    fun showLogin(activity: FlipboardActivity, navFrom: String) {
        AccountLoginActivity.startForResult(
            activity,
            navFrom,
            allowExistingAccount = true,
            showSkipButton = false
        ) {
            launchAfterLogin(navFrom, activity, it)
        }
    }

    /**
     * The parse runs again on every read, first for the name with the resource prefix, then for
     * the plain name when that returns null.
     */
    val firstLaunchConfig: ConfigFirstLaunch?
        get() {
            val accessor = FlipboardManager.instance
            return accessor.parseAsset(
                accessor.getContext(),
                "${accessor.getContext().getString(R.string.asset_prefix)}firstLaunchSections.json",
                ConfigFirstLaunch::class.java
            )
                ?: accessor.parseAsset(
                    accessor.getContext(),
                    "firstLaunchSections.json",
                    ConfigFirstLaunch::class.java
                )
        }

    /**
     * True only while no one is logged in and the stored flag is set; the flag defaults to false.
     */
    fun hasPendingAccountDetails(): Boolean {
        val accessor = FlipboardManager
        return !accessor.instance.getCurrentUser().isLoggedIn
            && accessor.instance.getPrefs().getBoolean("pref_pending_account_details", false)
    }

    fun loadFirstLaunchSections() {
        FirstLaunchHelper.addTopicPickerSections()
        val firstLaunchSections = mutableListOf<Section>()
        // With no topics this is -1, the loop never runs and no favorites call is made.
        val lastIndex: Int = topics.size - 1
        topics.map {
            Section(it).apply {
                setFromBranch(it.isFromBranch)
            }
        }.forEachIndexed { index: Int, section: Section ->
            if (index < 5) {
                firstLaunchSections.add(section)
            }
            // Topics marked as coming from a branch link are filed under a different service id.
            val serviceId = if (section.isFromBranch()) "branch_deep_link" else "firstlaunch"
            FlipboardManager.instance
                .getCurrentUser()
                .addSection(
                    section,
                    -1,
                    true,
                    index == lastIndex,
                    serviceId,
                    null,
                    null
                )
        }
        // Favorites are sent only for a logged-out user, and the outcome is handed to an
        // EmptyConsumer.
        if (firstLaunchSections.isNotEmpty() && !FlipboardManager.instance.getCurrentUser().isLoggedIn) {
            FlipNetwork
                .addFavorites(firstLaunchSections, "firstlaunch")
                .b(EmptyConsumer())
        }
    }

    fun handleLoginComplete(isExistingUser: Boolean, navFrom: String) {
        val flipboardManager = FlipboardManager
        // Runs for both new and existing users, before any branching.
        flipboardManager.instance.markFirstLaunchDone()
        if (!isExistingUser) {
            // New users get the current time stamped, so the update dialog stays hidden until a
            // newer policy timestamp.
            markPrivacyPolicySeen()
            if (flipboardManager.instance.getCurrentUser().isLoggedIn) {
                // Activation is tracked for new accounts and for logged-out users. An older
                // account that just logged in only resets the onboarding state.
                if (flipboardManager.instance.getCurrentUser().isNewAccount()) {
                    SignInManager.trackActivation(navFrom)
                } else {
                    OnboardingState.state = 0
                }
            } else {
                SignInManager.trackActivation(navFrom)
            }
            // Subscribes the cover-stories section to every topic's remoteid at once.
            if (topics.isNotEmpty()) {
                SectionActions.updateSubscription(
                    section = flipboardManager.instance.getCurrentUser().getCoverStoriesSection(),
                    isSubscribing = true,
                    flipmagOpen = false,
                    ridsToSubscribe = topics.map { it.remoteid }
                )
            }
        } else {
            OnboardingState.state = 3
        }
    }

    private fun openPrivacyPolicy(context: Context, di: DialogInterface, i: Int) {
        ActivityNavigator.openGenericFragmentWithUrl(
            context,
            context.getString(R.string.about_screen_privacy_policy),
            AppSettings.getConfig().privacyPolicyURLString,
            "app_launch"
        )
    }

    /**
     * Any button closes the dialog and triggers this, so each close stamps the seen time.
     */
    private fun onPolicyDialogDismissed(di: DialogInterface) {
        markPrivacyPolicySeen()
    }

    /**
     * Shows a dialog about an updated privacy policy once the update time has passed and the update
     * is not older than the account's creation or the last time the policy was seen.
     * Returns whether the dialog was shown.
     */
    fun showPrivacyPolicyUpdateDialog(context: Context): Boolean {
        val account = FlipboardManager.instance
            .getCurrentUser()
            .findAccount("flipboard")
        // No flipboard account gives a creation time of 0, so only the last-seen time limits the
        // check.
        val createdTime = account?.userService?.createdTime ?: 0L
        val now: Long = TimeUtils.toSeconds(System.currentTimeMillis())
        return if (now >= AppSettings.getConfig().privacyPolicyUpdatedTimestamp) {
            // Example: update at 1000, created 800, last seen 900 gives 1000 >= 900, so the dialog
            // shows. With last seen 1100 it does not. An equal value still shows the dialog.
            if (AppSettings.getConfig().privacyPolicyUpdatedTimestamp >= maxOf(createdTime, privacyPolicyLastSeenSeconds)) {
                MaterialAlertDialogBuilder(context)
                    .setCancelable(false)
                    .setTitleRes(R.string.privacy_policy_updated_title)
                    .setMessage(R.string.privacy_policy_updated)
                    .setPositiveButton(R.string.ok_button, null)
                    .setNeutralButton(R.string.view_policy_button) { di: DialogInterface, i: Int ->
                        openPrivacyPolicy(context, di, i)
                    }
                    .setOnDismissListener { di: DialogInterface ->
                        onPolicyDialogDismissed(di)
                    }
                    .show()
                return true
            }
            false
        } else {
            false
        }
    }

    fun markPrivacyPolicySeen() {
        // Stored in seconds to match the configuration timestamp it is compared with.
        privacyPolicyLastSeenSeconds = TimeUtils.toSeconds(System.currentTimeMillis())
    }
}
