/*
 * Wraps a join/leave button for a community section. The button is painted from
 * section.meta.isMember, and each time it is attached to a window it subscribes to member-changed
 * events for the same section so it can repaint. Clicks go through onButtonClick. Users with
 * pending account details are sent to login first, and after that only the button's membership
 * state is refreshed. Members get a leave confirmation dialog that calls the community service,
 * clears isMember, repaints and posts a CoreAction. Non-members get JoinGroupPrompt's bottom
 * sheet. Each dialog step records usage events tagged with navFrom.
 */
package community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import ads.SignInManager
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R as AppResources
import flipboard.service.CoreAction
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.SectionEvent
import flipboard.service.SectionActions
import flipboard.toolbox.usage.UsageEvent
import rx.EmptyConsumer
import lifecycle.bind
import app.launch.LoginResult
import utils.StringFormat
import rxutil.observeOnMain
import ui.ViewUtils

/**
 * activity supplies resources and hosts the dialogs, and navFrom is attached to every usage event
 * this class sends.
 */
class CommunityJoinButton(private val activity: FlipboardActivity, section: Section, private val navFrom: String) {

    fun getButton(): TextView {
        return button
    }

    /**
     * The button is inflated with a null parent, so the layout root's params are not applied until
     * the caller adds it to a parent. It is declared before init because Kotlin runs property
     * initializers and init blocks in source order.
     */
    private val button: TextView =
        LayoutInflater.from(activity).inflate(AppResources.layout.community_group_join_button, null)
                as TextView

    init {
        // The initial look comes from the section's cached membership flag, before any event
        // arrives.
        updateButtonState(section.meta.isMember)
        button.setOnClickListener {
            onButtonClick(this, section, it)
        }

        button.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription starts on every attach. The detach callback is empty, so
                // ending the subscription is left to bind(button).
                Section.eventBus.events()
                        .bind(button)
                        .observeOnMain()
                        .filter { it is SectionEvent.MemberChanged
                                && it.section.isSameSection(section) }
                        .doOnNext {
                            // Reads the captured section's meta rather than the event's section.
                            // isSameSection can match a different instance, and the captured
                            // section's flag is the one this button paints from.
                            updateMembership(this@CommunityJoinButton, section.meta.isMember)
                        }
                        .subscribe(EmptyConsumer())
            }

            override fun onViewDetachedFromWindow(v: View) { }
        })
    }

    /**
     * true selects the joined background and text, and false selects the join ones.
     */
    private fun updateButtonState(isMember: Boolean) {
        button.setBackgroundResource(
            if (isMember) AppResources.drawable.community_join_button_background_joined else AppResources.drawable.community_join_button_background_join
        )
        @StringRes val stringId = if (isMember) AppResources.string.community_group_joined_button_text else AppResources.string.community_group_join_button_text
        button.text = activity.resources.getString(stringId )
    }

    private fun joinGroup(section: Section) {
        // Membership does not change here. The sheet's join callback posts MemberChanged, and the
        // attach subscription above repaints the button in response.
        JoinGroupPrompt.showJoinBottomSheet(activity, section, navFrom)
    }

    private fun confirmLeave(section: Section) {
        // The section title is formatted into the leave message string.
        val message = StringFormat.format(
                activity.resources
                        .getString(AppResources.string.community_group_leave_dialog_message),
                section.title)
        val alertDialogFragment = ErrorDialogBuilder()
        alertDialogFragment.setTitle(AppResources.string.community_group_leave_group_dialog_title)
        alertDialogFragment.setMessage(message)
        alertDialogFragment.setNegativeButton(AppResources.string.cancel_button)
        alertDialogFragment.setPositiveButton(AppResources.string.community_group_confirm_leave)
        alertDialogFragment.setListener(object : AlertListener() {
            override fun onPositiveClick(dialog: DialogFragment) {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.method, "tap_leave")
                usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.submit()
                // Stays 0 unless the leave call emits. doFinally then logs it, so a failed or
                // cut-off call records success 0 and a completed leave records 1.
                var success = 0
                // Results are observed on the main thread because doOnNext and doOnError touch
                // views.
                FlipboardManager.instance.userService.communityService.leaveCommunity(section.meta.joinTarget)
                        .subscribeOn(Lb.a_2.b())
                        .bind(activity)
                        .observeOnMain()
                        .doOnNext {
                            success = 1
                            // The leave path sets the flag and repaints directly; it does not post
                            // MemberChanged the way the join path does.
                            section.meta.isMember = false
                            updateMembership(this@CommunityJoinButton, false)
                            SectionActions.post(CoreAction(FlipboardManager.instance.currentUser))
                        }
                        .doOnError {
                            // On failure only a toast is shown, and the membership flag and button
                            // stay as they were.
                            ViewUtils.showToast(activity, AppResources.string.something_wrong_error_message)
                        }
                        .doFinally {
                            logLeaveEvent(section, success)
                        }
                        .subscribe(EmptyConsumer())
            }

            override fun onNegativeClick(dialog: DialogFragment) {
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                usageEvent.set(UsageEvent.CommonEventData.method, "tap_cancel")
                usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                usageEvent.submit()
            }
        })
        alertDialogFragment.show(activity, "leave_community_group")

        // The display event is sent once each time the dialog is shown, after show is called.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

    }

    /**
     * Sends a social leave_group event with the section's feed type and the 0 or 1 success value.
     */
    private fun logLeaveEvent(section: Section, success: Int) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
        usageEvent.set(UsageEvent.CommonEventData.type, section.feedType)
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }


    companion object {
        private fun onButtonClick(button: CommunityJoinButton, section: Section, view: View) {
            // While account details are pending, the tapped join or leave is not carried out.
            // After login, onLoginResult only refreshes the button, so the user has to tap again.
            if (SignInManager.isPendingAccountDetails) {
                AccountLoginActivity.startForResult(button.activity, "group", null, false, false, false, false, false, 1337) {
                    onLoginResult(section, button, it)
                }
            } else {
                if (section.meta.isMember) {
                    button.confirmLeave(section)
                } else {
                    button.joinGroup(section)
                }
            }

        }

        /**
         * A shared entry point for repainting, used by the event subscription, the leave success
         * path and onLoginResult.
         */
        fun updateMembership(button: CommunityJoinButton, isJoined: Boolean) {
            button.updateButtonState(isJoined)
        }

        private fun onLoginResult(section: Section, button: CommunityJoinButton, result: LoginResult) {
            // Cancelled or incomplete logins leave the button unchanged.
            if (result.isSignUpOrLoginCompleted) {
                FlipboardManager.instance.userService.communities
                        .observeOnMain()
                        .doOnNext { group ->
                            val joinTarget = section.meta.magazineTarget ?: section.meta.joinTarget
                            val isJoined = group.any { it.magazineTarget == joinTarget }
                            updateMembership(button, isJoined)
                        }
                        .subscribe(EmptyConsumer())
            }
        }
    }
}
