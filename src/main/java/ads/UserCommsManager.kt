package ads

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.core.text.HtmlCompat
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.TooltipPopup
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import rxutil.applySchedulers

/**
 * Shows the user communications (tips, educations, offers from the app's makers) by id: from the
 * app's catalog ([UserCommsCatalog]) or else from the server (/v1/users/edu). Each is shown as its
 * display type says (a hint at a view, a snackbar, a sheet, a full-screen education), logged as a
 * user_comm enter and exit, and marked seen ([UserCommPrefs]) once the user answered it.
 *
 * A comm that goes on from another one (a SEQUENCE action) and needs a view to point at is
 * announced on [updateSignal]: the screen that holds that view shows it.
 */
object UserCommsManager {

    private val updates = PublishSubject.create<String>().toSerialized()

    /** Ids of user comms to show now, for the screen that holds the view each points at. */
    val updateSignal: Lazy<Observable<String>> = lazy { updates.hide() }

    /** Records [userCommId] as seen, so the screens that check [UserCommPrefs.hasSeen] do not offer it again. */
    fun markShown(userCommId: String) {
        UserCommPrefs.setHasSeen(userCommId, true)
    }

    /** The full-screen education about group magazines, shown at launch. */
    fun showLaunchGroupTip(activity: FlipboardActivity) {
        showUserComm(activity, "launch_group_magazines")
    }

    /** The hint at a section's personalize button; shown once. */
    fun showPersonalizeTip(activity: FlipboardActivity, anchor: View) {
        if (UserCommPrefs.hasSeen("personalize_for_you")) return
        showUserComm(activity, "personalize_for_you", anchor)
    }

    /**
     * Shows the user comm [placementId] on [activity] ([view]: what a hint points at). [onError]
     * hears when there is none to show (none known by that id, or the server failed); [onShown]
     * once it is on screen; [onAction] when the user took its primary action.
     */
    fun showUserComm(
        activity: FlipboardActivity,
        placementId: String,
        view: View? = null,
        onError: ((Throwable?) -> Unit)? = null,
        onShown: (() -> Unit)? = null,
        onAction: ((UserCommsItem, UserCommsAction?) -> Unit)? = null
    ) {
        val local = UserCommsCatalog.buildUserComms(activity)[placementId]
        if (local != null) {
            show(activity, local, view, onError, onShown, onAction)
            return
        }
        FlipboardManager.instance.flapClient.getApiService().getEduUsersById(placementId)
            .map { response -> response.results.orEmpty().first { it.isValid() && it.id == placementId } }
            .applySchedulers()
            .subscribe(
                { item -> if (!activity.isFinishing) show(activity, item, view, onError, onShown, onAction) },
                { error ->
                    Logger.defaultLogger.warn("user comm $placementId not shown: $error")
                    onError?.invoke(error)
                }
            )
    }

    /** The primary action of [userCommId] was taken on [activityContext]; [nextLevel] names the screen. */
    fun acceptUserComm(userCommId: String, activityContext: Context, nextLevel: String?) {
        markShown(userCommId)
        val item = UserCommsCatalog.buildUserComms(activityContext)[userCommId]
        logExit(userCommId, item, accepted = true, navFrom = nextLevel)
        val action = item?.primaryAction
        val nextId = action?.takeIf { it.type == UserCommsActionType.SEQUENCE && activityContext is FlipboardActivity }?.value
        val nextType = nextId?.let { UserCommsCatalog.buildUserComms(activityContext)[it]?.displayType }
        if (nextId != null) {
            next(activityContext as FlipboardActivity, nextId)
        }
        // The full-screen education closes once answered, unless the next comm is shown on it.
        if (activityContext is EduFullScreenActivity &&
            (nextId == null || nextType == UserCommsDisplayType.HINT || nextType == UserCommsDisplayType.FULL_SCREEN)
        ) activityContext.finish()
    }

    /** [userCommId] was closed without its action. */
    fun dismissUserComm(userCommId: String) {
        markShown(userCommId)
        logExit(userCommId, null, accepted = false, navFrom = null)
    }

    private fun next(activity: FlipboardActivity, nextId: String) {
        val nextItem = UserCommsCatalog.buildUserComms(activity)[nextId]
        if (nextItem?.displayType == UserCommsDisplayType.HINT) {
            // A hint needs its view: the screen holding it shows it.
            updates.onNext(nextId)
        } else {
            showUserComm(activity, nextId)
        }
    }

    private fun show(
        activity: FlipboardActivity,
        item: UserCommsItem,
        view: View?,
        onError: ((Throwable?) -> Unit)?,
        onShown: (() -> Unit)?,
        onAction: ((UserCommsItem, UserCommsAction?) -> Unit)?
    ) {
        val id = item.id ?: return
        when (item.displayType) {
            UserCommsDisplayType.HINT -> {
                if (view == null || !view.isAttachedToWindow) {
                    onError?.invoke(IllegalStateException("user comm $id has no view to point at"))
                    return
                }
                val tooltip = TooltipPopup(activity, view, item.orientation, textRes = 0, dismissOnTouch = true, onDismiss = {
                    markShown(id)
                    logExit(id, item, accepted = false, navFrom = null)
                })
                tooltip.setText(item.title.orEmpty())
                tooltip.setDismissOnOutsideTouch(true)
                tooltip.show()
                logEnter(id, item)
                onShown?.invoke()
            }
            UserCommsDisplayType.SNACKBAR -> {
                val root = view ?: activity.contentRoot()
                root.postDelayed({ showSnackbar(activity, root, item, onShown, onAction) }, item.delayMs)
            }
            UserCommsDisplayType.FULL_SCREEN -> {
                val pages = item.pages
                if (pages.isNullOrEmpty()) {
                    onError?.invoke(IllegalStateException("user comm $id has no pages"))
                    return
                }
                EduFullScreenActivity.start(
                    activity, id, pages, UserCommsCatalog.getPageDrawables(id), item.primaryButton.orEmpty(),
                    showCloseButton = true
                )
                logEnter(id, item)
                onShown?.invoke()
            }
            UserCommsDisplayType.SLIDE_UP_SHEET, null -> showDialog(activity, item, onShown, onAction)
        }
    }

    private fun showSnackbar(
        activity: Activity,
        root: View,
        item: UserCommsItem,
        onShown: (() -> Unit)?,
        onAction: ((UserCommsItem, UserCommsAction?) -> Unit)?
    ) {
        if (activity.isFinishing) return
        val id = item.id ?: return
        var accepted = false
        val snackbar = Snackbar.make(root, item.title.orEmpty(), SNACKBAR_DURATION_MS)
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                markShown(id)
                logExit(id, item, accepted, navFrom = null)
            }
        })
        if (item.primaryButton != null) {
            snackbar.setAction(item.primaryButton) {
                accepted = true
                onAction?.invoke(item, item.primaryAction)
                val action = item.primaryAction
                if (action?.type == UserCommsActionType.SEQUENCE && action.value != null && activity is FlipboardActivity) {
                    next(activity, action.value)
                }
            }
        }
        snackbar.show()
        logEnter(id, item)
        onShown?.invoke()
    }

    private fun showDialog(
        activity: FlipboardActivity,
        item: UserCommsItem,
        onShown: (() -> Unit)?,
        onAction: ((UserCommsItem, UserCommsAction?) -> Unit)?
    ) {
        val id = item.id ?: return
        var accepted = false
        val builder = AlertDialog.Builder(activity)
            .setTitle(item.title)
            .setMessage(item.bodyText)
            .setOnDismissListener {
                markShown(id)
                logExit(id, item, accepted, navFrom = null)
            }
        if (item.primaryButton != null) {
            builder.setPositiveButton(item.primaryButton) { _, _ ->
                accepted = true
                onAction?.invoke(item, item.primaryAction)
                val action = item.primaryAction
                if (action?.type == UserCommsActionType.SEQUENCE && action.value != null) next(activity, action.value)
            }
        }
        if (item.tertiaryButton != null) builder.setNegativeButton(item.tertiaryButton, null)
        builder.show()
        logEnter(id, item)
        onShown?.invoke()
    }

    /**
     * The warning shown when the server held a comment back as hurtful: the user comm
     * "toxic_comment_warning" from the server or, when it has none, the app's own wording. [onResult]
     * gets the link the warning offers for more (the comm's primary action's value; the community
     * guidelines for the app's wording) and the button chosen: [DialogInterface.BUTTON_POSITIVE] to
     * edit the comment, [DialogInterface.BUTTON_NEGATIVE] to post it anyway, null when the warning was
     * closed without either.
     */
    fun showToxicWarning(activity: FlipboardActivity, onResult: (String?, Int?) -> Unit) {
        val id = "toxic_comment_warning"
        FlipboardManager.instance.flapClient.getApiService().getEduUsersById(id)
            .map { response -> response.results.orEmpty().first { it.isValid() && it.id == id } }
            .applySchedulers()
            .subscribe(
                { item ->
                    if (!activity.isFinishing) {
                        showToxicDialog(activity, id, item, item.title, item.bodyText, item.primaryButton, item.tertiaryButton, item.primaryAction?.value, onResult)
                    }
                },
                { _ ->
                    if (!activity.isFinishing) {
                        val guidelines = flipboard.service.AppSettings.get().communityGuidelinesURLString
                        showToxicDialog(
                            activity, id, null,
                            activity.getString(flipboard.core.R.string.toxic_comment_confirmation_title),
                            HtmlCompat.fromHtml(activity.getString(flipboard.core.R.string.toxic_comment_confirmation_message, guidelines), 0),
                            activity.getString(flipboard.core.R.string.edit_button),
                            activity.getString(flipboard.core.R.string.toxic_comment_confirmation_post_anyway_button),
                            guidelines, onResult
                        )
                    }
                }
            )
    }

    private fun showToxicDialog(
        activity: FlipboardActivity,
        id: String,
        item: UserCommsItem?,
        title: CharSequence?,
        message: CharSequence?,
        editButton: CharSequence?,
        postButton: CharSequence?,
        infoUrl: String?,
        onResult: (String?, Int?) -> Unit
    ) {
        var chosen: Int? = null
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(editButton) { _, which -> chosen = which }
            .setNegativeButton(postButton) { _, which -> chosen = which }
            .setOnDismissListener {
                logExit(id, item, accepted = chosen == DialogInterface.BUTTON_POSITIVE, navFrom = null)
                onResult(infoUrl, chosen)
            }
            .show()
        if (item != null) logEnter(id, item)
    }

    private fun logEnter(id: String, item: UserCommsItem) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event[UsageEvent.CommonEventData.type] = item.type
        event[UsageEvent.CommonEventData.display_style] = item.displayType
        event[UsageEvent.CommonEventData.item_type] = id
        event.submit()
    }

    private fun logExit(id: String, item: UserCommsItem?, accepted: Boolean, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event[UsageEvent.CommonEventData.type] = item?.type
        event[UsageEvent.CommonEventData.display_style] = item?.displayType
        event[UsageEvent.CommonEventData.item_type] = id
        if (accepted) event[UsageEvent.CommonEventData.target_id] = UsageEvent.CommonEventData.accept
        if (navFrom != null) event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
    }

    private const val SNACKBAR_DURATION_MS = 3500
}
