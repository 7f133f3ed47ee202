/*
 * Builds the secondary toolbar and overflow menu shown in a Custom Tab for an article, and turns
 * clicks on them back into interaction callbacks. applyCoreActions stores the current
 * InteractionStates and click callback in this object's fields, then attaches RemoteViews built
 * from those states. addMenuItems adds menu entries whose broadcast PendingIntents carry a
 * CoreActionId string. handleClick receives a clicked view id or menu id and does nothing until
 * applyCoreActions has run. After that it dispatches to the stored callback and pushes freshly
 * built RemoteViews to the live session, so counts and the like icon stay current.
 */
package app.customtabs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.graphics.drawable.toBitmap
import com.flipboard.customTabs.CustomTabsReceiver
import flipboard.core.R
import flipboard.gui.ActionStringHelper
import flipboard.gui.section.ActionButton
import flipboard.gui.section.ActionButton.CountVisibility
import flipboard.gui.section.InteractionStates
import flipboard.gui.section.InteractionType
import flipboard.gui.section.ServiceKind
import flipboard.gui.section.getComment
import flipboard.gui.section.getExternalRepost
import flipboard.gui.section.getFlip
import flipboard.gui.section.getLike
import flipboard.gui.section.getMastodonBoost
import flipboard.gui.section.getShare
import flipboard.gui.section.getStar
import flipboard.service.FlipboardManager
import ui.ViewUtils
import util.PendingIntentFlags

object CustomTabsActions {

    /**
     * Set by applyCoreActions and read by handleClick; the same instance is changed when a like is
     * toggled, so the rebuilt views show the new selected state.
     */
    private var coreActionStates: InteractionStates? = null
    /**
     * Callback from the latest applyCoreActions call; each newly opened tab replaces the previous
     * one.
     */
    private var onCoreActionClick: ((InteractionType) -> Unit)? = null

    /**
     * Passed as the clickable ids with every setSecondaryToolbarViews call; handleClick compares
     * the reported clicked view id against these four.
     */
    private val actionViewIds: IntArray = intArrayOf(
        R.id.custom_tabs_core_actions_like_action,
        R.id.custom_tabs_core_actions_comment_action,
        R.id.custom_tabs_core_actions_flip_action,
        R.id.custom_tabs_core_actions_share_action
    )

    /**
     * Must run before the tab is built and launched, so that the stored states and callback exist
     * when the first click arrives; returns the builder for chaining.
     */
    fun applyCoreActions(
        builder: CustomTabsIntent.Builder,
        context: Context,
        coreActionStates: InteractionStates,
        onCoreActionClick: (InteractionType) -> Unit
    ): CustomTabsIntent.Builder {
        this.coreActionStates = coreActionStates
        this.onCoreActionClick = onCoreActionClick
        // Clicks on all listed ids go to one broadcast PendingIntent, so handleClick tells the
        // actions apart by the clicked view id, not by separate intents.
        return builder.setSecondaryToolbarViews(
            buildRemoteViews(context, coreActionStates),
            actionViewIds,
            createReceiverIntent(context)
        )
    }

    /**
     * Adds four fixed entries, plus a fifth for MASTODON or EXTERNAL kinds; FLIPBOARD gets no
     * fifth item.
     */
    fun addMenuItems(
        builder: CustomTabsIntent.Builder,
        context: Context,
        serviceId: String?,
        coreActionsConfiguration: ServiceKind
    ): CustomTabsIntent.Builder {
        return builder.apply {
            // The like label depends on the item's service configuration, so it may need
            // capitalising here rather than coming straight from a resource.
            var likeString = ActionStringHelper.likeActionString(
                context,
                FlipboardManager.instance.getConfigService(serviceId)
            )
            // Only a lowercase first character is changed, e.g. "like" becomes "Like"; an empty
            // label is added as it is.
            if (likeString.isNotEmpty()) {
                val first = likeString[0]
                likeString = StringBuilder().apply {
                    append(if (first.isLowerCase()) first.titlecase() else first.toString())
                    append(likeString.substring(1))
                }.toString()
            }
            // The request codes 555 to 559 keep these PendingIntents apart, because the intents
            // differ only in an extra, and the system ignores extras when matching PendingIntents.
            addMenuItem(likeString, createMenuPendingIntent(context, 555, CoreActionId.Like.id))
            addMenuItem(
                context.getString(R.string.social_action_commentary),
                createMenuPendingIntent(context, 556, CoreActionId.Comment.id)
            )
            addMenuItem(
                context.getString(R.string.flip_button),
                createMenuPendingIntent(context, 557, CoreActionId.Flip.id)
            )
            addMenuItem(
                context.getString(R.string.share_button),
                createMenuPendingIntent(context, 558, CoreActionId.Share.id)
            )
            // Boost and repost both use request code 559, but only one of the two is added in any
            // call.
            if (coreActionsConfiguration == ServiceKind.MASTODON) {
                addMenuItem(
                    context.getString(R.string.social_action_boost_on_mastodon),
                    createMenuPendingIntent(context, 559, CoreActionId.MastodonBoost.id)
                )
            } else if (coreActionsConfiguration == ServiceKind.EXTERNAL) {
                addMenuItem(
                    context.getString(R.string.social_action_repost),
                    createMenuPendingIntent(context, 559, CoreActionId.ExternalShare.id)
                )
            }
        }
    }

    /**
     * A match comes either from clickedViewId against a toolbar view or from clickedMenuItemId
     * against a CoreActionId value; the method returns silently if applyCoreActions has not yet
     * stored states and a callback.
     */
    fun handleClick(context: Context, clickedViewId: Int, clickedMenuItemId: String?) {
        val corsActionsStates = coreActionStates ?: return
        val coreActionClick = onCoreActionClick ?: return
        if (clickedViewId == R.id.custom_tabs_core_actions_like_action || clickedMenuItemId == CoreActionId.Like.id) {
            // A disabled like is ignored completely: its state is not flipped and no callback is
            // made.
            if (corsActionsStates.likeState.isEnabled) {
                // Mastodon items use the star interaction; the selected flag is flipped before the
                // callback so the refreshed icon changes at once.
                val likeInteraction = when (corsActionsStates.mode) {
                    ServiceKind.MASTODON -> getStar().interaction
                    ServiceKind.FLIPBOARD, ServiceKind.EXTERNAL -> getLike().interaction
                }
                corsActionsStates.likeState.isSelected = !corsActionsStates.likeState.isSelected
                coreActionClick(likeInteraction)
            }
        } else if (
            clickedViewId == R.id.custom_tabs_core_actions_comment_action
            || clickedMenuItemId == CoreActionId.Comment.id
        ) {
            coreActionClick(InteractionType.COMMENT)
        } else if (
            clickedViewId == R.id.custom_tabs_core_actions_flip_action
            || clickedMenuItemId == CoreActionId.Flip.id
        ) {
            coreActionClick(InteractionType.FLIP)
        } else if (clickedViewId == R.id.custom_tabs_core_actions_share_action) {
            val shareInteraction = when (corsActionsStates.mode) {
                ServiceKind.MASTODON -> getMastodonBoost().interaction
                ServiceKind.FLIPBOARD -> getShare().interaction
                ServiceKind.EXTERNAL -> getExternalRepost().interaction
            }
            coreActionClick(shareInteraction)
        } else if (clickedMenuItemId == CoreActionId.Share.id) {
            coreActionClick(InteractionType.SHARE)
        } else if (clickedMenuItemId == CoreActionId.ExternalShare.id) {
            coreActionClick(InteractionType.EXTERNAL_REPOST)
        } else if (clickedMenuItemId == CoreActionId.MastodonBoost.id) {
            coreActionClick(InteractionType.MASTODON_BOOST)
        }

        // Apply the remote views again so they reflect the updated states.
        val customTabsClient = CustomTabsLauncher.customTabsClient
        // Runs after every branch, even when nothing matched; when the session is null, the
        // toolbar is not refreshed.
        customTabsClient?.setSecondaryToolbarViews(
            buildRemoteViews(context, corsActionsStates),
            actionViewIds,
            createReceiverIntent(context)
        )
    }

    /**
     * Builds a broadcast to CustomTabsReceiver carrying the action id under
     * "extra_menu_item_action"; the id strings are the CoreActionId values that handleClick
     * compares against.
     */
    private fun createMenuPendingIntent(context: Context, requestCode: Int, extraValue: String): PendingIntent {
        val applicationContext = context.applicationContext
        val intent = Intent(context.applicationContext, CustomTabsReceiver::class.java)
        intent.putExtra("extra_menu_item_action", extraValue)
        return PendingIntent.getBroadcast(
            /* context = */ applicationContext,
            /* requestCode = */ requestCode,
            /* intent = */ intent,
            /* flags = */ PendingIntentFlags.of(0, false)
        )
    }

    /**
     * Builds new views on each call, so every image and count reflects the states passed in.
     */
    private fun buildRemoteViews(context: Context, coreActionStates: InteractionStates): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.custom_tabs_core_actions)

        // Prepare Like action
        val likeConfiguration: ActionButton = when (coreActionStates.mode) {
            ServiceKind.FLIPBOARD -> getLike()
            ServiceKind.MASTODON -> getStar()
            ServiceKind.EXTERNAL -> getLike()
        }
        // The tinted icon is used unless the like is enabled, visible and selected; a disabled
        // like is tinted white_50, an enabled one white.
        if (
            !coreActionStates.likeState.isEnabled
            || !likeConfiguration.isVisible
            || !coreActionStates.likeState.isSelected
        ) {
            val likeIconId = likeConfiguration.icon
            val color = if (coreActionStates.likeState.isEnabled) R.color.white else R.color.white_50
            remoteViews.setImageViewBitmap(
                R.id.custom_tabs_core_actions_like_action,
                ViewUtils.tintDrawable(ViewUtils.getDrawable(context, likeIconId), ViewUtils.getColor(context, color))
                    .toBitmap()
            )
        } else {
            remoteViews.setImageViewResource(
                R.id.custom_tabs_core_actions_like_action,
                likeConfiguration.selectedIcon
            )
        }
        val likeCount = coreActionStates.likeState.count
        // Count text is set unless the button hides zero counts and the count is 0, e.g.
        // INVISIBLE_IF_ZERO with 0 sets no text, while a count of 3 shows "3"; the comment and
        // flip counts below follow the same rule.
        if (likeConfiguration.countVisibility != CountVisibility.INVISIBLE_IF_ZERO || likeCount != 0) {
            remoteViews.setTextViewText(
                R.id.custom_tabs_core_actions_like_count,
                coreActionStates.likeState.count.toString()
            )
        }

        // Prepare Comment action
        remoteViews.setImageViewResource(
            R.id.custom_tabs_core_actions_comment_action,
            getComment().icon
        )
        val commentCount = coreActionStates.commentState.count
        if (getComment().countVisibility != CountVisibility.INVISIBLE_IF_ZERO || commentCount != 0) {
            remoteViews.setTextViewText(
                R.id.custom_tabs_core_actions_comment_count,
                coreActionStates.commentState.count.toString()
            )
        }

        // Prepare Flip action
        remoteViews.setImageViewResource(
            R.id.custom_tabs_core_actions_flip_action,
            getFlip().icon
        )
        val flipCount = coreActionStates.flipState.count
        if (getFlip().countVisibility != CountVisibility.INVISIBLE_IF_ZERO || flipCount != 0) {
            remoteViews.setTextViewText(
                R.id.custom_tabs_core_actions_flip_count,
                coreActionStates.flipState.count.toString()
            )
        }

        // Prepare Share action
        val shareActionRes = when (coreActionStates.mode) {
            ServiceKind.FLIPBOARD -> getShare().icon
            ServiceKind.MASTODON -> getMastodonBoost().icon
            ServiceKind.EXTERNAL -> getExternalRepost().icon
        }
        remoteViews.setImageViewResource(
            R.id.custom_tabs_core_actions_share_action,
            shareActionRes
        )
        return remoteViews
    }

    /**
     * One receiver intent for all toolbar clicks, with a fixed request code and no extras; the
     * browser adds the clicked view id when it sends the intent.
     */
    private fun createReceiverIntent(context: Context): PendingIntent {
        val intent = Intent(context.applicationContext, CustomTabsReceiver::class.java)
        return PendingIntent.getBroadcast(
            /* context = */ context.applicationContext,
            /* requestCode = */ 8765309,
            /* intent = */ intent,
            /* flags = */ PendingIntentFlags.of(0x08000000, true)
        )
    }

    /**
     * Id strings sent in menu intents and compared in handleClick; ExternalShare and MastodonBoost
     * are added only for their matching service kind.
     */
    private enum class CoreActionId(val id: String) {
        Like("action_like"),
        Comment("action_comment"),
        Flip("action_flip"),
        Share("action_share"),
        ExternalShare("action_external_share"),
        MastodonBoost("action_mastodon_boost"),
    }
}
