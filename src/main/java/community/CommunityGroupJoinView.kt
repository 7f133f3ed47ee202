/*
 * Builds a join form for a community section, prefilled from the current user's "flipboard"
 * account, where the user must give a full name, a bio and an avatar before joining. Text edits
 * and avatar changes all lead to refreshJoinButton, which decides whether the join button is
 * enabled. A click starts a chain: saveProfile sends the profile update and its lambda calls
 * submitProfile. submitProfile logs usage, copies the values onto the local account and requests
 * the join, and onJoinComplete then clears the button's progress and logs the outcome. The
 * progress shown in saveProfile stays up across both requests until the profile-failure lambda or
 * onJoinComplete hides it.
 */
package community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import utils.StringFormat
import rxutil.applySchedulers
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.EmptyConsumer
import lifecycle.bind
import ui.ViewUtils
import validation.TextValidator

class CommunityGroupJoinView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {

    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
    private val titleView: TextView = rootView.findViewById(R.id.community_group_join_title)
    private val descriptionView: TextView = rootView.findViewById(R.id.community_group_join_description)
    private val avatarView: ImageView = rootView.findViewById(R.id.community_group_join_avatar)
    private val fullNameInput: FLEditText = rootView.findViewById(R.id.community_group_join_full_name)
    private val bioInput: FLEditText = rootView.findViewById(R.id.community_group_join_bio)
    private val joinButton: IconButton = rootView.findViewById(R.id.community_group_join_button)
    /**
     * Every avatar change re-runs refreshJoinButton, because a null avatarUrl on its own keeps the
     * button disabled.
     */
    private var avatarPicker = AvatarPicker(activity, avatarView) { refreshJoinButton() }
    /**
     * These are upper bounds on trimmed length used by the validators below. With a limit of 50, a
     * name of 51 characters after trimming is rejected as too long.
     */
    private val fullNameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        titleView.text = StringFormat.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.title)
        descriptionView.text = StringFormat.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.title)

        val changeListener = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) = refreshJoinButton()
        }

        val currentUser = FlipboardManager.instance.getCurrentUser().findAccount("flipboard")
        // The text is set before the watcher is attached, so prefilling does not call
        // refreshJoinButton. The explicit call at the end of init covers that.
        fullNameInput.apply {
            setText(currentUser?.name)
            addTextChangedListener(changeListener)
            setValidator(object : TextValidator("") {
                override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                    // The check uses the trimmed length, so "  Ann  " counts 3 and whitespace-only
                    // text counts 0 and fails as required. errorMessage is assigned only when the
                    // check fails.
                    val trim = charSequence.trim().length
                    return if (trim == 0) {
                        errorMessage = activity.getResources().getString(R.string.fl_account_reason_required)
                        false
                    } else if (trim > fullNameMaxLength) {
                        errorMessage = activity.getResources().getString(R.string.fl_account_reason_too_long)
                        false
                    } else {
                        true
                    }
                }
            })
        }

        val bio = currentUser?.userService?.description
        bioInput.apply {
            setText(bio)
            addTextChangedListener(changeListener)
            setValidator(object : TextValidator("") {
                override fun isValid(charSequence: CharSequence, isEmpty: Boolean): Boolean {
                    // This follows the same rules as the name validator but uses bioMaxLength, so
                    // an empty bio is also rejected.
                    val trim = charSequence.trim().length
                    return if (trim == 0) {
                        errorMessage = activity.getResources().getString(R.string.fl_account_reason_required)
                        false
                    } else if (trim > bioMaxLength) {
                        errorMessage = activity.getResources().getString(R.string.fl_account_reason_too_long)
                        false
                    } else {
                        true
                    }
                }
            })
        }

        // This is needed because the prefilled text never passed through the watchers.
        refreshJoinButton()
        joinButton.setOnClickListener { saveProfile(navFrom) }
    }

    fun getView(): View = rootView

    private fun saveProfile(navFrom: String) {
        val manager = FlipboardManager.instance
        // Without this account the method returns before showing progress or sending anything.
        val account = manager.getCurrentUser().findAccount("flipboard") ?: return
        val fullNameText = fullNameInput.text
        // The trimmed values are what get sent and later stored on the account.
        val fullName = fullNameText?.trim()?.toString()

        val biography = bioInput.text
        val biographyString = biography?.trim()?.toString()

        val avatarUrl = avatarPicker.avatarUrl
        joinButton.showProgress(activity.getResources().getString(R.string.join_group_progress_text))

        // Only the lambda passed to A continues to submitProfile. The other lambda hides the
        // progress and shows a failure toast, which ends the flow.
        manager.userService.getApiService().updateAccountProfileDetails(fullName, avatarUrl, biographyString, null, false)
            .applySchedulers()
            .bind(activity)
            .A { submitProfile(account, fullName, biographyString, avatarUrl, manager, navFrom) }
            .C { _ ->
                joinButton.hideProgress()
                ViewUtils.showToast(activity, R.string.updateaccount_failed_title)
            }
            .b(EmptyConsumer())
    }

    private fun submitProfile(
        account: Account,
        fullName: String?,
        biographyString: String?,
        avatarUrl: String?,
        manager: FlipboardManager,
        navFrom: String
    ) {
        // This event is logged before the join request is made, so it records the save even if
        // joining later fails.
        val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, section.feedType)
        event.set(UsageEvent.CommonEventData.method, "save_profile")
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
        event.submit()

        // The locally held account is updated to match the values just sent in the profile update.
        account.name = fullName
        account.userService?.description = biographyString
        account.profileImage = avatarUrl

        // Set to 1 once the join request has delivered a result
        var userJoinSuccess = 0
        // The lambdas capture userJoinSuccess by reference. onJoinComplete therefore gets whatever
        // value it holds when the z lambda runs: 1 if the lambda that calls joinSuccess has
        // already run, otherwise 0.
        manager.userService.communityService.joinCommunity(section.meta.joinTarget)
            .w0(Lb.a_2.b())
            .bind(activity)
            .applySchedulers()
            .E { communityListResult ->
                joinSuccess()
                userJoinSuccess = 1
            }
            .C { _ ->
                ViewUtils.showToast(activity, R.string.something_wrong_error_message)
            }
            .z { onJoinComplete(userJoinSuccess, navFrom) }
            .b(EmptyConsumer())
    }

    /**
     * This hides the progress that saveProfile started and records the outcome. Here success is
     * the 0/1 flag from submitProfile.
     */
    private fun onJoinComplete(userJoinSuccess: Int, navFrom: String) {
        joinButton.hideProgress()
        val event = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
        event.set(UsageEvent.CommonEventData.type, section.feedType)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.success, userJoinSuccess)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    private fun refreshJoinButton() {
        val fullNameChars = fullNameInput.text
        val descriptionChars = bioInput.text
        // The button is enabled only when both fields hold non-whitespace text and an avatar URL
        // exists. For example, name "Ann", bio " " and any avatar give a disabled button in
        // white_30.
        val isValid = fullNameChars != null && !fullNameChars.isBlank() &&
                descriptionChars != null && !descriptionChars.isBlank() &&
                avatarPicker.avatarUrl != null

        val textColor = if (isValid) R.color.white else R.color.white_30
        joinButton.setTextColor(ViewUtils.getColor(activity, textColor))
        joinButton.setEnabled(isValid)
    }
}
