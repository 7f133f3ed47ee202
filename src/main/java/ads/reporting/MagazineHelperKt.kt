/*
 * Builds the magazine menus and action sheets for a section screen and runs the operations they
 * offer: favoriting, deleting, cover reset, privacy change, contributor invitation and magazine
 * creation. Each operation reports its outcome as a usage event with success set to 1 or 0.
 * Network work is subscribed on the IO scheduler and observed on the main thread, or goes through
 * a callback that hops to the activity's lifecycleScope for UI work. Several flows look up the
 * user's board that holds a given magazine through findSmartMagazine. The current user and
 * services are read from the shared manager instance each time a function runs.
 */
package ads.reporting

import ads.ActionSheetBuilder
import ads.ActivityNavigator
import actions.MagazineOperations
import android.app.Activity
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import customfeed.CustomFeedScreen
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import dialogs.ProgressDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.core.R
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ShareInfo
import flipboard.io.FlipNetwork
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.MaximumBoardsException
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import kotlinx.coroutines.launch
import gallenex.ui.GalleNexScreen
import pb.Observable
import lifecycle.LifecycleBinder
import rx.EmptyConsumer
import rxutil.applySchedulers
import rxutil.Optional as OptionalValue
import app.settings.ExperimentalSettingsFragment
import ui.ViewUtils
import usage.UsageEventFactory
import util.RxUtils
import utils.StringFormat

/**
 * Get the smart magazine from the [remoteId]
 */
fun findSmartMagazine(remoteId: String): Observable<OptionalValue<TocSection>> {
    // Scans every board the user service returns and takes the first one holding a magazine whose
    // remote id matches remoteId under Section.remoteIdsMatch. If the user has boards A and B and
    // only B holds the magazine, the result wraps B; if none match it wraps null.
    val userService = FlipboardManager.instance.userService
    // map and onErrorReturn sit after observeOnMain, so the search runs on the main thread. Any
    // failure becomes an empty Optional, so subscribers get a value instead of an error.
    return RxUtils.observeOnMain(RxUtils.subscribeOnIo(userService.getBoards()))
            .map<OptionalValue<TocSection>> { response ->
                OptionalValue(response.results.firstOrNull { section ->
                    section.magazines.any { magazine ->
                        Section.remoteIdsMatch(remoteId, magazine.remoteid)
                    }
                })
            }
            .onErrorReturn { OptionalValue(null) }
}

/**
 * Only builds a create/magazine event and does not submit it, so callers can add fields first.
 * number_items is the size of the user's magazine list when this runs, not anything about the
 * given magazine, and the description length is stored under tap_count.
 */
fun galleNexEvent(type: String, success: Int, navFrom: String?,
           magazineId: String?, magazineName: String?, magazineDescriptionLength: Int?):
        UsageEvent {
    val event = UsageEvent.Companion.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
    event[UsageEvent.CommonEventData.type] = type
    event[UsageEvent.CommonEventData.magazine_id] = magazineId
    event[UsageEvent.CommonEventData.magazine_name] = magazineName
    event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.user.magazines.size
    event[UsageEvent.CommonEventData.success] = success
    event[UsageEvent.CommonEventData.nav_from] = navFrom
    event[UsageEvent.CommonEventData.tap_count] = magazineDescriptionLength
    return event
}

/**
 * Resource id of the edit-description string, exposed as a top-level value.
 */
val editDescriptionRes = R.string.magazine_editing_edit_description


/**
 * Extension on an add-favorite or remove-favorite request. It shows a loading dialog, runs the
 * request on IO with results on main, and wraps it with LifecycleBinder.bind against the activity.
 * Each emission submits an edit event with success 1. An error submits success 0 and, if the flag
 * is set, shows a dialog. navFromForFavorite is used only when a retry is built; navFrom goes into
 * the usage events.
 */
fun Observable<out Any>.attemptFavoriteSection(activity: FlipboardActivity,
         navFromForFavorite: String, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData,
                    navFrom: String, showErrorDialogOnNonHandledFailure: Boolean = true) {
    // The dialog is shown before subscribing so it covers the whole request; doFinally dismisses
    // it after success, error or disposal.
    val loading = ProgressDialogFragment().apply {
        setMessage(R.string.loading)
        show(activity, "loading")
    }
    LifecycleBinder.bind(
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(this)), activity)
            .doOnNext { submitEditEvent(section, eventType, navMethod, navFrom, 1) }
            .doOnError { throwable: Throwable ->
                submitEditEvent(section, eventType, navMethod, navFrom, 0)
                // The failed edit event is submitted before this check, so it is logged even when
                // no dialog is shown.
                if (showErrorDialogOnNonHandledFailure) {
                    when (throwable) {
                        is MaximumBoardsException -> {
                            // The lambda given to the favorites-full dialog retries by building a
                            // new addFavorite request and passing it through this same function
                            // with the same arguments. Whatever the first request was, the retry
                            // is an add, and another MaximumBoardsException shows the dialog
                            // again.
                            showFavoritesFullDialog(activity, section.title) {
                                FlipNetwork.addFavorite(section, navFromForFavorite).attemptFavoriteSection(activity, navFromForFavorite, section, eventType, navMethod, navFrom, showErrorDialogOnNonHandledFailure)
                            }
                        }
                        else -> {
                            // Every error other than a full favorites list gets this generic
                            // try-again dialog.
                            ErrorDialogBuilder().apply {
                                setTitle(R.string.compose_upload_failed_title)
                                setMessage(R.string.please_try_again_later)
                            }.show(activity, "error")
                        }
                    }
                }
            }
            .doFinally { loading.dismiss() }
            .subscribe(EmptyConsumer())
}

/**
 * Invites a magazine collaborator with topic.
 */
private fun inviteContributorWithTopic(activity: FlipboardActivity, accountName: String?, remoteId: String, sectionTitle: String,
                                       partnerId: String?, rootTopicId: String?, navFrom: String) {
    // Gets a shortened link for the section, passing rootTopicId, and destructures the emitted
    // pair into url_token and url through its component functions. The invitation is sent with
    // them for each emitted value. No schedulers are applied here.
    val userService = FlipboardManager.instance.userService
    userService.shortenSection2(activity, remoteId, sectionTitle, null, true, rootTopicId)
            .doOnNext { (url_token, url) ->
                SocialHelper.inviteContributor(activity, accountName, sectionTitle, url_token, url, remoteId, partnerId, navFrom)
            }
            .subscribe(EmptyConsumer())
}

/**
 * Invites contributors to this magazine by its remote id and title, with no partner id.
 */
fun Magazine.shareMagazine(activity: FlipboardActivity, rootTopicId: String?, navFrom: String) {
    sendContributorInvitation(activity, remoteid, title, null, rootTopicId, navFrom)
}

/** The request code the legacy magazine builder is started with from the chooser. */
private const val CREATE_CUSTOM_MAGAZINE_REQUEST_CODE = 4711

/**
 * When custom feeds are enabled but not shown in the table of contents, offers a sheet of four
 * creation options. Otherwise it goes straight to GalleNexScreen, which is also what the first
 * option opens. fromSectionId is passed through to whichever builder starts.
 */
fun showMagazineCreationChooser(activity: FlipboardActivity, addToHome: Boolean,
                                navFrom: String, fromSectionId: String? = null) {
    if (ExperimentalSettingsFragment.isCustomFeedsEnabled() && !ExperimentalSettingsFragment.isShowCustomFeedsInToc()) {
        val sheet = ActionSheetBuilder(activity)
        // Kotlin's String.uppercase() uses the invariant locale, so the header is uppercased the
        // same way on every device locale.
        sheet.addHeader(activity.getString(R.string.custom_feeds_mvp_selector_title).uppercase())

        sheet.addAction(R.string.make_a_magazine_title, R.string.make_a_magazine_for_collecting_subtitle) {
            activity.startActivity(GalleNexScreen.buildIntent(activity, addToHome, navFrom, fromSectionId))
        }

        sheet.addAction(R.string.custom_feeds_mvp_make_a_feed_title, R.string.custom_feeds_mvp_make_a_feed_description) {
            CustomFeedScreen.launch(activity, navFrom)
        }

        // The legacy builder: a magazine made from the sources picked in it (a board of them).
        sheet.addAction(R.string.make_a_magazine_for_specific_sources_title, R.string.make_a_magazine_for_specific_sources_subtitle) {
            // Both legacy-builder options use the same request code. This Board option passes no
            // result callback, so nothing follows its creation here.
            CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Board, addToHome, navFrom,
                CREATE_CUSTOM_MAGAZINE_REQUEST_CODE, sectionId = fromSectionId)
        }

        // The builder's group mode: a magazine others contribute to. Its button reads "Invite
        // contributors", so once the magazine is made the invitation to contribute is sent.
        sheet.addAction(R.string.make_a_magazine_for_sharing_in_group_title, R.string.make_a_magazine_for_sharing_in_group_subtitle) {
            // The result lambda acts only on RESULT_OK with the magazine_was_group extra true. A
            // null data intent compares as not true, so it is ignored. The invitation is sent with
            // a null root topic, which makes sendContributorInvitation look up the board for one.
            CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, addToHome, navFrom,
                CREATE_CUSTOM_MAGAZINE_REQUEST_CODE, sectionId = fromSectionId, prefillMagazineVisibility = null) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK && data?.getBooleanExtra("magazine_was_group", false) == true) {
                    // If the current user's list has no magazine with the returned id, the safe
                    // call skips the invitation.
                    FlipboardManager.instance.currentUser.findMagazine(data.getStringExtra("magazine_id"))?.shareMagazine(activity, null, navFrom)
                }
            }
        }

        sheet.show()

    } else {
        activity.startActivity(GalleNexScreen.buildIntent(activity, addToHome, navFrom, fromSectionId))
    }
}

/**
 * Opens the board holding this section's magazine, or the magazines list when no board holds it.
 * findSmartMagazine turns errors into an empty value, so the fallback also covers a failed board
 * fetch. Both routes report "magazine_view" as the source.
 */
fun openSectionMagazineView(activity: FlipboardActivity, section: Section) {
    findSmartMagazine(section.remoteId)
            .doOnNext { optionalMatchedSmartMagazine ->
                val smartMagazine = optionalMatchedSmartMagazine.get()
                if (smartMagazine != null) {
                    SectionLinkNavigator.forRemoteId(smartMagazine.remoteid ?: "", smartMagazine.feedType, smartMagazine.title).open(activity, "magazine_view")
                } else {
                    ActivityNavigator.openMagazines(activity, "magazine_view")
                }
            }
            .subscribe(EmptyConsumer())
}

/**
 * Resets the cover through a callback API rather than Rx. Success logs a debug line, submits
 * change_cover with success 1 and shows a "done" toast. Failure logs and submits success 0 with no
 * message to the user.
 */
fun resetCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    MagazineOperations.resetMagazineCover(magazine, object : FlapClient.Callback<Map<String, Any>> {
        override fun notifySuccess(result: Map<String, Any>) {
            val log = MagazineOperations.log
            if (log.isEnabled) {
                // The log tag is Logger.tag alone for the main logger and "tag: name" for any
                // other logger.
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "successfully reset the cover: $result")
            }
            submitEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            // The toast is launched in the activity's lifecycleScope, which uses the main
            // dispatcher, so it runs on the UI thread and is cancelled once the lifecycle is
            // destroyed.
            flipboardActivity.lifecycleScope.launch {
                ViewUtils.showToast(flipboardActivity, R.string.done_button)
            }
        }

        override fun notifyFailure(message: String) {
            val log = MagazineOperations.log
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "resetting the magazine cover has failed: $message")
            }
            submitEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * Adds the board's remote id as section_id, next to the magazine_id set by galleNexEvent, and
 * submits the event. target_id joins the remote ids of the subsections with commas, so subsections
 * x and y give "x,y". With no boardInfo, every board field is null.
 */
fun submitBoardEvent(type: String, success: Int, navFrom: String?,
                     boardInfo: TocSection? = null) {
    galleNexEvent(type, success, navFrom, boardInfo?.remoteid, boardInfo?.title, boardInfo?.description?.length)
            .set(UsageEvent.CommonEventData.section_id,
                    boardInfo?.remoteid)
            .set(UsageEvent.CommonEventData.target_id,
                    boardInfo?.subsections?.joinToString(",") { it.remoteid }).submit()
}

/**
 * Takes the remote id, title and partner id from the section.
 */
fun sendContributorInvitation(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) {
    sendContributorInvitation(activity, section.remoteId, section.title, section.partnerId, rootTopicId, navFrom)
}


/**
 * An invitation needs both the account that findAccount returns and a non-null title; otherwise a
 * generic share-error toast is shown. A null or blank rootTopicId, including one of only spaces,
 * makes it look up the board for the magazine and use that board's root topic.
 */
private fun sendContributorInvitation(activity: FlipboardActivity, remoteId: String, title: String?, partnerId: String?, rootTopicId: String?, navFrom: String) {
    val account = FlipboardManager.instance.user.findAccount("flipboard")
    if (account != null && title != null) {
        if (rootTopicId != null && !rootTopicId.isBlank()) {
            inviteContributorWithTopic(activity, account.name, remoteId, title, partnerId, rootTopicId, navFrom)
        } else {
            findSmartMagazine(remoteId)
                    .doOnNext { optionalMatchedSmartMagazine ->
                        val section = optionalMatchedSmartMagazine.get()
                        // section is the matched board here. When no board matched or the board
                        // has no root topic, the invitation goes ahead with a null topic id.
                        inviteContributorWithTopic(activity, account.name, remoteId, title, partnerId, section?.rootTopic?.remoteid, navFrom)
                    }
                    .subscribe(EmptyConsumer())
        }
    } else {
        // The toast is launched in lifecycleScope so it runs on the main dispatcher.
        activity.lifecycleScope.launch {
            ViewUtils.showToast(activity, R.string.share_error_generic)
        }
    }
}

/**
 * remoteId fills both section_id and magazine_id, and target_id is always the email target,
 * whatever channel the invite used.
 */
fun submitInviteEvent(eventAction: UsageEvent.EventAction, remoteId: String?, partnerId: String?, inviteLink: String?, navFrom: String?) {
    UsageEvent.Companion.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, remoteId)
            .set(UsageEvent.CommonEventData.magazine_id, remoteId)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.url, inviteLink)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}

/**
 * Only privateMagazine gives "private_mag"; every other visibility value is reported as
 * "public_mag".
 */
fun submitMagazineVisibilityEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?,
                                  magazineDescriptionLength: Int?, magazineId: String? = null, magazineName: String? = null) {
    val type = if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    galleNexEvent(type, success, navFrom,
            magazineId, magazineName, magazineDescriptionLength).submit()
}

/**
 * Built by UsageEventFactory from the section, so section-derived fields come from there. Callers
 * pass 1 for success and 0 for failure.
 */
fun submitEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    val event = UsageEventFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
    event[UsageEvent.CommonEventData.type] = type
    event[UsageEvent.CommonEventData.method] = navMethod
    event[UsageEvent.CommonEventData.nav_from] = navFrom
    event[UsageEvent.CommonEventData.success] = success
    event.submit()
}

/**
 * number_items counts the loaded items minus section covers, so ten items including one cover
 * report nine.
 */
fun Section.submitMagazineViewEvent() {
    UsageEvent.Companion.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(UsageEvent.CommonEventData.number_items, items.count { feedItem: FeedItem -> !feedItem.isSectionCover }) //Do not count the cover as an item
            .set(UsageEvent.CommonEventData.section_id, remoteId)
            .submit()
}

/**
 * Items are added in a fixed order. Edit comes first, only when the magazine found by the
 * section's magazine target is authored by the current user (a null magazine or author adds
 * nothing). Share follows if requested and allowed, then the home and delete entries, then the
 * federated handle copy when the section has one.
 */
fun showMagazineActionSheet(flipboardActivity: FlipboardActivity, section: Section, showShare: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
    val sheet = ActionSheetBuilder.create(flipboardActivity)
    magazine?.let { mag ->
        if (mag.author?.userid == FlipboardManager.instance.user.uid) {
            val title = flipboardActivity.getString(R.string.action_sheet_edit_section_format)
            sheet.addActionItem(StringFormat.format(title, mag.title)) {
                showEditMagazineMenu(flipboardActivity, section, mag, navMethod, navFrom)
            }
        }
    }
    if (showShare && section.canShare()) {
        sheet.addAction(R.string.share_button) {
            SectionActions.performShare(SectionNavParams(flipboardActivity, section, "magazine_header"), ShareInfo.SectionShare(section))
        }
    }
    // allowShowDeleteAction keeps its default of true, so a delete entry can also appear here next
    // to the one in the edit menu.
    populateSectionActionSheet(sheet, flipboardActivity, section, navMethod, navFrom)
    section.meta.magazineFederatedName?.let { federatedName ->
        val label = flipboardActivity.getString(R.string.federated_handle_copy)
        sheet.addActionItem(label, federatedName,
            iconDrawable = ViewUtils.getDrawable(flipboardActivity, R.drawable.ic_service_fediverse),
        ) {
            ViewUtils.copyToClipboard(flipboardActivity, federatedName)
        }
    }
    sheet.show()
}

fun showDeleteFailedToast(activity: FlipboardActivity) {
    ViewUtils.showToast(activity, R.string.flip_error_delete_failed)
}

/**
 * Shows a sheet with one switch where checked means private. Each real change sends the new
 * visibility to the server. privacyChangeFailed is shared by the request callbacks so that
 * doFinally logs at most one failed edit event per request.
 */
fun showPrivacyToggleDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    var privacyChangeFailed = false
    val privacyModalBuilder = ActionSheetBuilder.create(flipboardActivity)
    val privacyDialogView = privacyModalBuilder.inflateLayout(R.layout.privacy_item)
    val privacyToggle = privacyDialogView.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
    // Starting state: a visible (public) magazine starts unchecked.
    privacyToggle.isChecked = !magazine.isMagazineVisible
    privacyToggle.setOnCheckedChangeListener { buttonView, _ ->
        if (magazine.isMagazineVisible == privacyToggle.isChecked) { // checked the opposite state
            val loadingDialog = ProgressDialogFragment()
            loadingDialog.setMessage(R.string.editing_magazine_progress_text)
            loadingDialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // The switch state alone picks the new visibility: checked sends private, unchecked
            // sends public.
            val updatedVisibility = if (buttonView.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            val api = FlipboardManager.instance.userService.getApiService()
            // Title, contributor-invite setting and description, with "" for a missing
            // description, are sent unchanged, so only the visibility is edited.
            val update = api.editMagazineSettings(magazine.magazineTarget, updatedVisibility.key, magazine.title, magazine.description ?: "", magazine.magazineContributorsCanInviteOthers)
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(update))
                    .doOnNext { response ->
                        if (response.success) {
                            privacyChangeFailed = false
                            // The local model changes only after the server reports success. It is
                            // then saved for the user and the section is refreshed through
                            // updateSection.
                            magazine.magazineVisibility = updatedVisibility
                            FlipboardManager.instance.user.saveMagazine(magazine)
                            ViewUtils.showToast(flipboardActivity, R.string.done_button)
                            updateSection(section, true, false, 0)
                            submitEditEvent(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                        } else {
                            privacyChangeFailed = true
                            // Flipping the switch back restores the stored visibility; the
                            // listener ignores this flip as shown above.
                            buttonView.isChecked = !buttonView.isChecked
                            ViewUtils.showToast(flipboardActivity, R.string.edit_magazine_error_message)
                        }
                    }
                    .doOnError {
                        privacyChangeFailed = true
                        buttonView.isChecked = !buttonView.isChecked
                        ViewUtils.showToast(flipboardActivity, R.string.edit_magazine_error_message)
                    }
                    .doFinally {
                        // doFinally runs after both the unsuccessful-response path and the error
                        // path, so failures are logged here once, and successes were already
                        // logged in doOnNext.
                        if (privacyChangeFailed) {
                            submitEditEvent(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                        }
                        // The dialog is dismissed only while the activity is still active.
                        if (flipboardActivity.isActive()) {
                            loadingDialog.dismiss()
                        }
                    }
                    .subscribe(EmptyConsumer())
        }
    }
    privacyModalBuilder.addCustomView(privacyDialogView)
    privacyModalBuilder.show()
}

/**
 * Edit menu for the magazine's author. The edit-tapped log and the "enter magazine_settings" event
 * are submitted as soon as the menu is shown, not when an item is chosen.
 */
fun showEditMagazineMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    ActionSheetBuilder.create(flipboardActivity).apply {
        addActionItem(flipboardActivity.getString(R.string.edit_magazine_title)) {
            flipboardActivity.startActivity(GalleNexScreen.buildEditIntent(flipboardActivity, section, magazine, navMethod, navFrom))
        }
        addActionItem(flipboardActivity.getString(R.string.magazine_menu_edit_contributors)) {
            ActivityNavigator.openContributors(flipboardActivity, section.remoteId, navFrom)
        }
        addActionItem(flipboardActivity.getString(R.string.action_sheet_reset_cover)) {
            resetCover(flipboardActivity, section, magazine, navMethod, navFrom)
        }
        addActionItem(flipboardActivity.getString(R.string.magazine_menu_privacy)) {
            showPrivacyToggleDialog(flipboardActivity, section, magazine, navMethod, navFrom)
        }
        addActionItem(flipboardActivity.getString(R.string.action_sheet_delete_section),
                description = StringFormat.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format),
                        section.title),
                descriptionColor = ViewUtils.getThemeColor(flipboardActivity, R.attr.textTertiary)) {
            // The magazine's target is passed directly, so deleteSection does not need to find it
            // by remote id.
            deleteSection(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
        }
        section.meta.magazineFederatedName?.let { federatedName ->
            addActionItem(flipboardActivity.getString(R.string.federated_handle_copy), federatedName,
                iconDrawable = ViewUtils.getDrawable(flipboardActivity, R.drawable.ic_service_fediverse),
            ) {
                ViewUtils.copyToClipboard(flipboardActivity, federatedName)
            }
        }
        show()
    }
    logEditTapped(section, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Adds a home toggle and an optional delete entry to a sheet the caller shows. Removing from home
 * asks for confirmation first; adding starts at once. Both report "toc" to the favorites request.
 * Delete appears when allowed and the section is a custom feed or a magazine authored by the
 * current user.
 */
fun populateSectionActionSheet(sheet: ActionSheetBuilder, flipboardActivity: FlipboardActivity,
                               section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                               allowShowDeleteAction: Boolean = true) {
    if (FlipNetwork.isFavorite(section)) {
        sheet.addActionItem(
                title = flipboardActivity.getString(R.string.action_sheet_remove_from_home),
                description = StringFormat.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_subtitle_format), section.title),
                descriptionColor = ViewUtils.getThemeColor(flipboardActivity, R.attr.textTertiary)
        ) {
            val dialog = ErrorDialogBuilder().apply {
                setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                setPositiveButton(R.string.remove_button)
                setNegativeButton(R.string.cancel_button)
                setListener(object : AlertListener() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        // The removal request is built only on the positive button; cancelling
                        // makes no request.
                        FlipNetwork.removeFavorite(section, "toc").attemptFavoriteSection(flipboardActivity, "toc", section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                    }
                })
            }
            dialog.show(flipboardActivity, "remove_from_home")
        }
    } else {
        sheet.addAction(R.string.action_sheet_add_to_home) {
            FlipNetwork.addFavorite(section, "toc").attemptFavoriteSection(flipboardActivity, "toc", section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
        }
    }
    // show delete only section author own section
    if (allowShowDeleteAction) {
        // When no magazine matches the target, the null user id cannot equal the user's uid, so
        // only a custom feed can show delete.
        val showDelete = section.isCustomFeed() ||
                FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid
        if (showDelete) {
            sheet.addActionItem(
                    title = flipboardActivity.getString(R.string.action_sheet_delete_section),
                    description = StringFormat.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title),
                    descriptionColor = ViewUtils.getThemeColor(flipboardActivity, R.attr.textTertiary)
            ) {
                // Custom feeds are deleted through the boards API by their feed id; other sections
                // go through the magazine delete confirmation.
                if (section.isCustomFeed()) {
                    deleteCustomFeed(section, flipboardActivity, section.customFeedId, navMethod, navFrom)
                } else {
                    deleteSection(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }
}


/**
 * The default magazineTarget is looked up by the section's remote id when the function is called,
 * before the dialog opens. After confirmation, a missing or empty target shows the failure toast.
 * A section on the home list is first removed from it and treated as deleted only once that
 * succeeds; otherwise onMagazineDeleted is called at once, without an edit event.
 */
fun deleteSection(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                  magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val dialog = ErrorDialogBuilder().apply {
        setTitle(flipboardActivity.getString(R.string.delete_section_alert_title))
        setMessage(StringFormat.format(flipboardActivity.getString(R.string.delete_section_alert_message_format), section.title))
        setPositiveButton(R.string.delete_button)
        setNegativeButton(R.string.cancel_button)

        setListener(object : AlertListener() {
            override fun onPositiveClick(dialog: DialogFragment) {
                super.onPositiveClick(dialog)
                if (!magazineTarget.isNullOrEmpty()) {
                    if (FlipNetwork.isFavorite(section)) {
                        val progressDialog = ProgressDialogFragment().apply {
                            setMessage(R.string.loading)
                            show(flipboardActivity, " delete_magazine")
                        }
                        // Success logs delete with success 1 and hands the target to
                        // MagazineOperations. An error logs success 0 and shows the toast, and the
                        // magazine is not marked deleted.
                        LifecycleBinder.bind(
                                RxUtils.observeOnMain(RxUtils.subscribeOnIo(FlipNetwork.removeFavorite(section, "profile"))),
                                flipboardActivity)
                                .doOnError {
                                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                    showDeleteFailedToast(flipboardActivity)
                                }
                                .doOnNext {
                                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                    MagazineOperations.onMagazineDeleted(flipboardActivity, magazineTarget)
                                }
                                .doFinally { progressDialog.dismiss() }
                                .subscribe(EmptyConsumer())
                    } else {
                        MagazineOperations.onMagazineDeleted(flipboardActivity, magazineTarget)
                    }
                } else {
                    showDeleteFailedToast(flipboardActivity)
                }
            }
        })
    }

    dialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Deletes the custom feed [section] (known to the server as [customFeedId]): once the server
 * deleted it the user stops following it; the delete is logged as an edit (succeeded or failed)
 * and a failure shows the delete-failed message.
 */
fun deleteCustomFeed(
    section: Section, activity: FlipboardActivity, customFeedId: String,
    navMethod: UsageEvent.MethodEventData, navFrom: String,
) {
    // Sends a one-element list with the feed id to deleteBoards, with schedulers applied by
    // applySchedulers.
    FlipboardManager.instance.userService.getApiService().deleteBoards(listOf(customFeedId))
        .applySchedulers()
        .subscribe({ response ->
            if (response.success) {
                // The user stops following the section only after the server reports success.
                FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom)
                submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
            } else {
                submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                showDeleteFailedToast(activity)
            }
        }, {
            // A network error is handled like an unsuccessful response, so either one submits a
            // single failed delete event and shows the toast.
            submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
            showDeleteFailedToast(activity)
        })
}
