/*
 * Records viewed feed items in the view-history database, offers a confirmation dialog that wipes
 * that database, and decides when to show two education tooltips. These parts share state through
 * app preferences: a has-items flag that is set on insert and cleared on wipe, plus separate seen
 * flags for the general and home education. The general education needs items and an unset general
 * flag; the home education also needs its own flag unset. Each education path either draws a local
 * TooltipPopup, when the user-comms API is disabled, or hands a placement to UserCommsManager,
 * which clears both seen flags on error.
 */
package flipboard.history

import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.AttributedItem
import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.TopicItem
import ui.ViewUtils
import ads.UserCommsManager
import ads.getActivity
import android.content.Context
import android.view.View
import androidx.core.content.edit
import flipboard.core.R
import flipboard.gui.TooltipPopup
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Utility object for view history persistence, the clear-history dialog and the education tooltips.
 */
object ViewHistoryHelper {

    /**
     * Creates a ViewHistoryEntity from a FeedItem and stores it in the database
     * when an entity can be created for the item.
     */
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // GlobalScope ties the insert to no screen's lifecycle, and the caller returns at once.
        // The has-items flag is written only after the insert call returns.
        GlobalScope.launch {
            val entity = ViewHistoryEntity.fromFeedItem(item)
            // A null entity means the item cannot become history, so nothing is stored and the
            // flag is left as it was.
            if (entity != null) {
                val dao = ViewHistoryDatabase.instance.dao
                dao.insert(entity)
                AppPreferences.prefs.edit {
                    putBoolean("view_history_has_items", true)
                }
            }
        }
    }

    /**
     * Home education also requires the general conditions, so once the general flag is set, the
     * home tooltip is not offered either.
     */
    private fun shouldShowHomeEdu(): Boolean {
        return shouldShowEdu() &&
                !AppPreferences.prefs.getBoolean("view_history_home_edu_seen", false)
    }

    private fun shouldShowEdu(): Boolean {
        val alreadySeenInEdu = AppPreferences.prefs.getBoolean("view_history_edu_seen", false)
        val hasItems = AppPreferences.prefs.getBoolean("view_history_has_items", false)
        return !alreadySeenInEdu && hasItems
    }

    private fun showTooltip(
        anchorView: View,
        hintText: Int,
        itemType: UsageEvent.ItemType
    ) {
        // A mutable holder shared by the show step and the dismiss callback, so the exit event can
        // measure the time from when the tooltip appeared.
        val tooltipShownAtTime = Ref.ObjectRef<Long?>()
        val targetContext = anchorView.context

        // Posting defers the popup to a later pass of the anchor view's message queue instead of
        // showing it during the caller's work.
        anchorView.post {
            showTooltipNow(
                context = targetContext,
                anchorView = anchorView,
                hintText = hintText,
                tooltipShownAtTime = tooltipShownAtTime,
                itemType = itemType
            )
        }
    }

    private fun showTooltipNow(
        context: Context,
        anchorView: View,
        hintText: Int,
        tooltipShownAtTime: Ref.ObjectRef<Long?>,
        itemType: UsageEvent.ItemType
    ) {
        val tooltip = TooltipPopup(
            context,
            anchorView,
            TooltipPopup.Orientation.VERTICAL,
            true,
            ViewUtils.getColor(context, android.R.color.transparent),
            hintText,
            dismissOnTouch = true,
            onDismiss = {
                logTooltipExit(itemType, tooltipShownAtTime)
            },
        ).apply {
            // Outside touches dismiss the popup, which runs onDismiss and so logs the exit event.
            isOutsideTouchable = true
            setDismissOnOutsideTouch(true)
        }
        tooltip.show()

        // The start time is recorded after show(). If a dismissal happens before this line, the
        // holder is still null and no time_spent is logged.
        tooltipShownAtTime.element = System.currentTimeMillis()

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
            set(UsageEvent.CommonEventData.item_type, itemType)
        }.submit(false)
    }

    private fun logTooltipExit(
        itemType: UsageEvent.ItemType,
        tooltipShownAtTime: Ref.ObjectRef<Long?>
    ) {
        // Every dismissal of a local tooltip sets the home seen flag, including dismissals of the
        // general tooltip.
        markHomeEduSeen()

        val eventExit = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        )
        eventExit.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.tooltip)
        eventExit.set(UsageEvent.CommonEventData.item_type, itemType)

        // Time spent is added only when a start time exists. For example, shown at 10000 ms and
        // dismissed at 13500 ms logs 3500.
        tooltipShownAtTime.element?.let { startTime ->
            eventExit.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
        }
        eventExit.submit(false)
    }

    fun showClearHistoryDialog(
        context: Context,
        historyDatabase: ViewHistoryDatabase,
        onClearCallback: () -> Unit
    ) {
        // Log clear_view_history action
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
            set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        }.submit()

        // Cancel only closes the dialog. Confirm first runs the callback, then queues the table
        // wipe on the IO scheduler, and logs the confirmed event without waiting for the wipe.
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.clear_history_confirm_title)
            .setMessage(R.string.clear_history_confirm_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.compose_settings_clear_msg) { _, _ ->
                onClearCallback()
                FlipboardManager.instance.scheduleOnIo {
                    historyDatabase.clearAllTables()

                    // The flag is cleared in the same IO task as the tables, so shouldShowEdu
                    // stops offering education once the history is empty.
                    AppPreferences.prefs.edit {
                        putBoolean("view_history_has_items", false)
                    }
                }

                // Log clear_view_history_confirmed action
                UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history_confirmed)
                    set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
                }.submit()
            }.show()
    }

    /**
     * Helper function to extract item link URL from a FeedItem based on its type.
     */
    fun getItemLinkUrl(validItem: ValidItem<FeedItem>): String? {
        // Attributed items prefer their section link's URL and fall back to the item's own URL
        // when there is no link or the link has no URL.
        return when (validItem) {
            is AttributedItem<*> -> validItem.sectionLink?.url ?: validItem.url
            else -> validItem.url
        }
    }

    /**
     * Helper function to extract item identifier from a FeedItem based on its type.
     */
    fun getItemIdentifier(validItem: ValidItem<FeedItem>): String? {
        // Branches are tested in order, so an item matching several types takes the first match.
        return when (validItem) {
            // The article's identifying text is its title (the column this fills).
            is ArticleItem<FeedItem> -> validItem.title
            is TopicItem<FeedItem> -> validItem.topicId
            is MediaItem<FeedItem> -> validItem.mediaId
            else -> null
        }
    }

    fun getViewHistorySection(context: Context): Section {
        val viewHistoryTitle = context.getString(R.string.view_history_section_title)
        // The synthetic section: the user's own when there is one, else made under this title.
        return FlipboardManager.instance.getCurrentUser().getSectionById(
            "flipboard/synthetic/view_history",
            null,
            viewHistoryTitle,
            null,
            null,
            false
        )
    }

    fun markEduSeen() {
        AppPreferences.prefs.edit {
            putBoolean("view_history_edu_seen", true)
        }
    }

    private fun markHomeEduSeen() {
        AppPreferences.prefs.edit {
            putBoolean("view_history_home_edu_seen", true)
        }
    }

    /**
     * Shows the tooltip education if needed.
     */
    fun showEduIfNeeded(anchorView: View) {
        // Nothing is shown unless history has items and the general flag is unset.
        if (!shouldShowEdu()) return

        if (AppSettings.get().disableUserCommsApi) {
            showTooltip(
                anchorView = anchorView,
                hintText = R.string.profile_view_history_edu_text,
                itemType = UsageEvent.ItemType.history_tooltip
            )
            // On the local path, the general flag is set as soon as the tooltip is scheduled, not
            // when it appears.
            markEduSeen()
        } else {
            // On this path, the general flag waits for onShown. onError removes both seen flags so
            // that either education can be offered again later.
            UserCommsManager.showUserComm(
                activity = anchorView.getActivity(),
                placementId = "history_tooltip",
                view = anchorView,
                onError = { clearEduFlagsOnFailure(it) },
                onShown = { onEduShown() }
            )
        }
    }

    /**
     * Clears tooltip flags when showing fails.
     */
    private fun clearEduFlagsOnFailure(throwable: Throwable?) {
        // Removing the keys, rather than writing false, returns each one to the false default read
        // by the checks above.
        AppPreferences.prefs.edit {
            remove("view_history_edu_seen")
            remove("view_history_home_edu_seen")
        }
    }

    /**
     * Marks education as seen when tooltip is successfully shown.
     */
    private fun onEduShown() {
        markEduSeen()
    }

    /**
     * Returns true whenever the conditions pass and a tooltip was requested, whether or not it
     * ends up displayed.
     */
    fun showHomeEduIfNeeded(anchorView: View): Boolean {
        if (!shouldShowHomeEdu()) return false

        if (AppSettings.get().disableUserCommsApi) {
            // No flag is set here. The home flag is set by logTooltipExit when this popup is
            // dismissed.
            showTooltip(
                anchorView = anchorView,
                hintText = R.string.home_view_history_edu_text,
                itemType = UsageEvent.ItemType.history_profile_tab_tooltip
            )
        } else {
            // The home seen flag is set only in onShown. An error resets both seen flags, exactly
            // as on the general path.
            UserCommsManager.showUserComm(
                activity = anchorView.getActivity(),
                placementId = "history_profile_tab_tooltip",
                view = anchorView,
                onError = { clearEduFlagsOnError(it) },
                onShown = { onHomeEduShown() }
            )
        }
        return true
    }

    private fun clearEduFlagsOnError(throwable: Throwable?) {
        AppPreferences.prefs.edit {
            remove("view_history_edu_seen")
            remove("view_history_home_edu_seen")
        }
    }

    private fun onHomeEduShown() {
        markHomeEduSeen()
    }
}
