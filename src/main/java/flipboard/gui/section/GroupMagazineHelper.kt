/*
 * Handles group-magazine flows for a section: a prompt list of section remote ids kept as JSON in
 * preferences, leaving a magazine's contributors, accepting contributor invites, and attaching a
 * magazine to a topic board. Code that changes the prompt list loads it with loadPromptList,
 * changes it, then writes it back with savePromptList, in that order. Invite acceptance runs from
 * acceptContributorInviteById, through a login dialog when account details are pending, into
 * acceptContributorInvite, whose success callback calls showInviteAccepted before the caller's own
 * callback. Board association finds a board with a matching root topic or creates one, then adds
 * the magazine to it and reports 1 or 0.
 */
package flipboard.gui.section

import ads.SignInManager
import ads.showSnackbar
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionDialogBuilder
import flipboard.io.FlipNetwork
import flipboard.json.JsonParser
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.PrefsStore
import flipboard.service.Section
import flipboard.service.AppStorage.SectionCallback
import flipboard.service.updateSection
import flipboard.service.User
import flipboard.service.SectionUpdateEvent
import flipboard.toolbox.usage.UsageEvent
import invites.DiskCache
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.EmptyConsumer
import ads.reporting.openMagazineCreateFlow
import ads.reporting.openSectionMagazineView
import ads.reporting.submitBoardEvent
import ads.reporting.submitMagazineViewEvent
import rxutil.applySchedulers
import prefs.PreferenceStore
import ui.ViewUtils

/**
 * Removes the first occurrence of remoteId and saves the rest; if the id is absent, the list is
 * saved back unchanged.
 */
fun removeFromPromptList(remoteId: String) {
    val promptList = loadPromptList()
    (promptList as MutableList<String>).remove(remoteId)
    savePromptList(promptList)
}

/**
 * Asks the user to confirm removing themselves from the list of contributors of the section's magazine.
 */
fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    // The lookup key is the remote id with "auth/" added only when missing, so "abc" becomes
    // "auth/abc" and "auth/abc" stays as it is.
    val magazineId = if (section.remoteId.startsWith("auth/")) section.remoteId else "auth/${section.remoteId}"
    // Each guard here returns silently, with no dialog, when the magazine, its target, or the
    // current user's own contributor entry is missing.
    val magazine = FlipboardManager.instance.currentUser.findMagazine(magazineId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val myUserId = FlipboardManager.instance.currentUser.uid
    val me = section.contributors?.firstOrNull { it.userID == myUserId } ?: return

    ErrorDialogBuilder().apply {
        setTitle(R.string.action_sheet_remove_self_from_contributors)
        setMessage(activity.getString(R.string.remove_self_from_contributors_alert_message_format).format(section.title))
        setPositiveButton(R.string.remove_button)
        setNegativeButton(R.string.cancel_button)
        setListener(object : AlertListener() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // On confirm, the removal is sent with the magazine target and the user's own
                // contributor entry found above.
                section.removeContributor(magazineTarget, me, object : SectionCallback<Map<String, Any>> {
                    override fun onError(msg: String) {
                        // The toast runs through the activity's lifecycle scope, so it is skipped
                        // once the activity is destroyed.
                        activity.lifecycleScope.launch {
                            ViewUtils.showToast(activity, R.string.please_try_again_later)
                        }
                    }

                    override fun onResult(result: Map<String, Any>) {
                        // On success, magazines are refreshed; a magazine that is still visible
                        // has its section updated in place, otherwise the activity is closed on
                        // the main thread, but only while its UI is available.
                        FlipboardManager.instance.currentUser.refreshMagazines()
                        if (magazine.isMagazineVisible) {
                            updateSection(section, false, false)
                        } else if (activity.isUiAvailable) {
                            FlipboardManager.instance.runOnMainThread { activity.finish() }
                        }
                    }
                })
            }
        })
        show(activity, "remove_self_from_contributors")
    }
}

/**
 * Shows a banner offering to view the magazine if its section is in the saved prompt list,
 * then removes the section from that list.
 *
 * @param activity The activity to show the banner on
 * @param section The magazine's section
 */
fun showGroupMagazinePrompt(activity: FlipboardActivity, section: Section) {
    val promptList = loadPromptList()
    if (promptList.any { it == section.remoteId }) {
        showSnackbar(
            view = activity.findViewById(android.R.id.content),
            context = activity,
            msgId = R.string.group_magazine_prompt_message,
            actionMsgId = R.string.view,
            action = {
                openSectionMagazineView(activity, section)
                section.submitMagazineViewEvent()
            }
        )
        (promptList as MutableList<String>).remove(section.remoteId)
        // The id is removed and saved as soon as the banner is shown, not when View is tapped, so
        // each stored entry yields the banner once whether or not the user taps it.
        savePromptList(promptList)
    }
}

/**
 * onSuccess runs only when the accept result reports success; a null result or a failure shows the
 * error dialog with the result's message, if any.
 */
private fun acceptContributorInvite(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    onSuccess: () -> Unit
) {
    // The usage event is submitted before the target and token checks, so it is logged even when
    // the invite lacks either one and nothing else happens.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()

    activity.lifecycleScope.launch(Dispatchers.IO) {
        val magazineId = invite.magazineTarget ?: return@launch
        val token = invite.inviteToken ?: return@launch
        // The accept call and both outcomes run on the main dispatcher, so onSuccess and the error
        // dialog run on the main thread.
        withContext(Dispatchers.Main) {
            val acceptResult = DiskCache.instance.acceptInvite(activity, magazineId, token)

            if (acceptResult?.isSuccess() == true) {
                onSuccess()
            } else {
                showAcceptInviteError(activity, acceptResult?.errorMessage())
            }
        }
    }
}

/**
 * Accept a contributor invite for the given [section] using invite (system) id[inviteId]
 *
 * @param onSuccess run when the contributor invite is successfully accepted
 */
fun acceptContributorInviteById(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    // Wraps the caller's callback so the accepted-invite bookkeeping and dialog run before it.
    val onInviteAccept = {
        showInviteAccepted(activity, inviteId, section)
        onSuccess()
    }

    // With no cached invite for the id, nothing happens and no callback runs.
    DiskCache.instance.getInvite(inviteId)?.let { loadedInvite ->
        if (SignInManager.isPendingAccountDetails) {
            showLoginRequiredForInvite(activity, loadedInvite) {
                acceptContributorInvite(activity, section, loadedInvite, onInviteAccept)
            }
        } else {
            acceptContributorInvite(activity, section, loadedInvite, onInviteAccept)
        }
    }
}

/**
 *  Shows an error dialog when accepting the invite fails. For invalid invites
 *  use [showInvalidInviteFailure] instead
 *
 *  @param displayMessage The message to display to the user
 */
private fun showAcceptInviteError(activity: FlipboardActivity, displayMessage: String?) {
    // Posting to the UI thread lets callers reach this from any thread.
    activity.runOnUiThread {
        ErrorDialogBuilder().apply {
            setTitle(R.string.accept_invite_alert_title)
            if (!displayMessage.isNullOrEmpty()) {
                setMessage(displayMessage)
            } else {
                // Fall back to generic message
                setMessage(R.string.accept_invite_alert_message)
            }
            setPositiveButton(R.string.ok_button)
            show(activity.supportFragmentManager, "accept_invite")
        }
    }
}

/**
 *  Shows the failure message of an invalid invite.
 */
fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    ErrorDialogBuilder().apply {
        setTitle(R.string.accept_invite_alert_title)
        // Shows the invite's own failure message, with no generic fallback.
        setMessage(invalidInvite.inviteFailureMessage)
        setPositiveButton(R.string.ok_button)
        show(activity.supportFragmentManager, "invalid_invite_failure_display")
    }
}

/**
 * Asks the user to log in before the invite is accepted.
 */
private fun showLoginRequiredForInvite(
    activity: FlipboardActivity,
    invite: Invite,
    onUserLoginSuccess: () -> Unit
) {
    val title = activity.getString(R.string.accept_invite_logged_out_title)
    // A null invite title is inserted into the description as an empty string.
    val description = activity.getString(
        R.string.accept_invite_logged_out_description,
        invite.title ?: ""
    )
    val dialog = ActionDialogBuilder.create(
        activity = activity,
        titleText = title,
        descriptionText = description
    )
    // Continue opens the login screen, and onUserLoginSuccess runs only when the login result
    // reports success.
    dialog.setPrimaryAction(
        R.string.continue_button,
        onPrimaryActionClick = {
            AccountLoginActivity.startForResult(
                activity,
                "invite",
                startWithSignUp = false,
                requestCode = 10026
            ) { result ->
                if (result.success) {
                    onUserLoginSuccess?.invoke()
                }
            }
        }
    )
    // No handler is attached to Cancel, so choosing it does not accept the invite.
    dialog.setSecondaryAction(R.string.cancel_button)
    dialog.show()
}

/**
 * Searches the user's boards for one whose root topic id matches rootTopicId, adds the magazine to
 * it if found, or else creates a board named boardName for that topic and adds the magazine there.
 * The create flow opens only when the stream completes. An error from fetching boards or from
 * creating one ends the stream without opening it. An error from adding the magazine becomes 0 and
 * still completes. EmptyConsumer ignores the emitted value.
 */
fun galleNexFromRootTopic(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, boardName: String?) {
    // check if the board exists
    FlipboardManager.instance.userService.getBoards()
        .applySchedulers()
        .flatMap { boards ->
            boards.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }?.let { sameTopic ->
                updateBoardAddMagazines2(Section(sameTopic), magazineSection, rootTopicId)
            } ?: createBoardFromRootTopic(magazineSection, rootTopicId, boardName) // create new board
        }
        .doOnComplete { openMagazineCreateFlow(activity, magazineSection, rootTopicId, "magazine_create") }
        .subscribe(EmptyConsumer())
}

/**
 * Creates a board whose only topic is rootTopicId and wraps the first result as a Section. An
 * empty result list makes first() throw, which reaches doOnError like a request failure.
 */
private fun createBoardFromRootTopic(magazineSection: Section, rootTopicId: String, boardName: String?): Observable<Int> {
    return FlipboardManager.instance.userService.service
        .createBoardFromTopic(boardName, rootTopicId, listOf(rootTopicId))
        .map { Section(it.results.first()) }
        .applySchedulers()
        .flatMap { newBoard ->
            User.globalEventBus.post(SectionUpdateEvent(FlipboardManager.instance.currentUser, newBoard.remoteId))
            // The same board event is logged with 1 here and with 0 from doOnError below.
            submitBoardEvent("topical_board", 1, "home_carousel", newBoard.feedSection)
            // The new board is announced on the event bus and updated before the magazine is
            // attached to it.
            updateSection(newBoard, true, false)
            updateBoardAddMagazines2(newBoard, magazineSection, rootTopicId)
        }
        .doOnError { submitBoardEvent("topical_board", 0, "home_carousel") }
}

private fun showInviteAccepted(activity: FlipboardActivity, inviteId: String, parentSection: Section) {
    // The first-launch step and the sync start run once, and only while the first-launch
    // preference is set.
    if (FlipboardManager.instance.isFirstLaunchPref) {
        FlipboardManager.instance.markFirstLaunchDone()
        FlipboardManager.instance.currentUser.startSync()
    }
    FlipboardManager.instance.currentUser.refreshMagazines()
    // The accepted invite is dropped from the cache, and the parent section is then updated to
    // reflect the new membership.
    DiskCache.instance.removeInvite(inviteId)

    updateSection(parentSection, true, false)

    ErrorDialogBuilder().apply {
        setTitle(R.string.accept_invite_success_title)
        setMessage(R.string.accept_invite_success_subtitle)
        setPositiveButton(R.string.accept_invite_success_positive_button)
        show(activity.supportFragmentManager, "invite_accepted_cta")
    }
}

private fun savePromptList(promptList: List<String>) {
    // Stores a JSON array under the same key that loadPromptList reads; apply() commits the edit
    // asynchronously.
    val saveJson = JsonParser.toJson(promptList)
    FlipboardManager.instance.getPrefs()
        .edit()
        .putString("group_magazine_prompt_list", saveJson)
        .apply()
}

private fun loadPromptList(): List<String> {
    val savedJson = PreferenceStore.getString(PrefsStore.getPrefs(), "group_magazine_prompt_list")
    // A null or blank value yields an empty mutable list; otherwise the JSON array is parsed, and
    // the `!!` throws if the parser returns null.
    val promptList: List<String> = if (!savedJson.isNullOrBlank()) {
        JsonParser.fromJson(savedJson, object : TypeToken<List<String>>() {})!!
    } else {
        mutableListOf()
    }
    return promptList
}

/**
 * Sends the group's remote id as the board's only magazine entry, along with the board's feed
 * version. Success maps to 1 and any error to 0, so the returned Observable does not fail from
 * this request. doOnNext logs the private or public type, the topic id as target, the board's
 * section id and that 1 or 0.
 */
private fun updateBoardAddMagazines2(update: Section, group: Section, targetId: String): Observable<Int> {
    return FlipboardManager.instance.userService.service
        .updateBoardMagazines(
            update.boardId,
            listOf(group.remoteId),
            update.feedSection.version
        ).applySchedulers()
        .map { 1 }
        .onErrorReturn { 0 }
        .doOnNext { result ->
            UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, if (group.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                .set(UsageEvent.CommonEventData.magazine_id, group.remoteId)
                .set(UsageEvent.CommonEventData.target_id, targetId) // Topic id
                .set(UsageEvent.CommonEventData.section_id, update.remoteId)
                .set(UsageEvent.CommonEventData.success, result)
                .submit()
        }
}
