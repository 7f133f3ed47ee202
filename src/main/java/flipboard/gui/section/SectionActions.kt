/*
 * Routes user interactions on feed items and sections to the screens and services that carry them
 * out. Callers either call the public perform and open methods directly or build a dispatcher with
 * createActionDispatcher, which captures provider lambdas and later hands an InteractionType plus
 * two flags to dispatch. dispatch picks a branch and then invokes only the providers that branch
 * needs, so each action reads the values current when it fires. Most item-level actions need
 * SectionNavParams.section and do nothing when it is null.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import ads.HelpshiftManager
import com.flipboard.data.models.ValidSectionLink
import comments2.CommentsNavigator
import ui.ViewUtils
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.SocialHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import rxutil.subscribeOnIo
import rxutil.observeOnMain
import rx.EmptyConsumer

object SectionActions {
    /**
     * Opens a flip by its kind: a URL opens directly, an item opens with "flipboard" as the
     * service id when none is set, and a section is handed to SocialHelper.fetchSectionDetails
     * instead of being opened here.
     */
    @JvmStatic
    fun openFlip(context: SectionNavParams, info: FlipInfo) {
        when (info) {
            is FlipInfo.UrlInfo -> SocialHelper.openUrl(
                context.flipboardActivity,
                info.url,
                context.section,
                context.navFrom
            )

            is FlipInfo.ItemInfo -> SocialHelper.openItemFromFlip(
                context.flipboardActivity,
                info.externalServiceId ?: "flipboard",
                context.section,
                info.item,
                context.navFrom,
                info.topicName,
                context.isNavFromItemPromoted
            )

            is FlipInfo.SectionInfo -> SocialHelper.fetchSectionDetails(
                context.flipboardActivity,
                info.section,
                context.navFrom
            )
        }
    }

    /**
     * Providers are called inside each branch rather than up front, so an action never builds info
     * objects it does not use.
     */
    private fun dispatch(
        provideLikeInfo: () -> LikeInfo,
        provideContext: () -> SectionNavParams,
        provideCommentInfo: () -> CommentInfo,
        provideFlipInfo: () -> FlipInfo,
        provideShareInfo: () -> ShareInfo,
        provideExternalRepostInfo: () -> FlipInfo,
        provideMastodonBoostInfo: () -> MastodonBoostInfo,
        actionType: InteractionType,
        preferComment: Boolean,
        allowActivity: Boolean
    ) {
        when (actionType) {
            // allowActivity is checked first, so the like type is read only when it is true; a
            // likeType of "activity" then shows the education dialog instead of liking. Otherwise
            // preferComment opens the likes list rather than toggling the like. When allowActivity
            // is true and the plain like path runs, provideLikeInfo is called twice.
            InteractionType.LIKE -> if (allowActivity && provideLikeInfo().likeType == "activity") {
                showUnfederatedLikeDialog(provideContext().flipboardActivity)
            } else if (preferComment) {
                performLikeComment(provideContext(), provideCommentInfo())
            } else {
                performLike(provideContext(), provideLikeInfo())
            }

            InteractionType.COMMENT -> performComment(provideContext(), provideCommentInfo())
            // With preferComment the item's list of flips opens instead of the flip flow.
            InteractionType.FLIP ->
                if (preferComment) {
                    performFlipComment(provideContext(), provideCommentInfo())
                } else {
                    openFlip(provideContext(), provideFlipInfo())
                }

            InteractionType.SHARE -> performShare(provideContext(), provideShareInfo())
            // Reuses openFlip with its own provider, so a repost follows the same URL, item or
            // section routing as a flip.
            InteractionType.EXTERNAL_REPOST -> openFlip(
                provideContext(),
                provideExternalRepostInfo()
            )

            InteractionType.MASTODON_BOOST -> performMastodonBoost(
                provideContext(),
                provideMastodonBoostInfo()
            )
        }
    }

    /**
     * Toasts the configured past-tense share title for the item's service; when that config has no
     * title nothing is shown.
     */
    private fun showShareAlert(info: MastodonBoostInfo, context: SectionNavParams) {
        info.item.run {
            FlipboardManager.instance.getConfigService(service)
                .pastTenseShareAlertTitle()?.let {
                ViewUtils.showToast(context.flipboardActivity, it)
            }
        }
    }

    /**
     * Opens the comments screen for the item, only forwarding openFromCustomTabs; with a null
     * section nothing opens.
     */
    @JvmStatic
    fun performComment(
        context: SectionNavParams,
        info: CommentInfo,
        openFromCustomTabs: Boolean = false
    ) {
        when (info) {
            is CommentInfo.Item ->
                context.section?.let { section ->
                    CommentsNavigator.openComments(
                        context.flipboardActivity,
                        section,
                        info.item,
                        context.navFrom,
                        info.autoFocus,
                        info.scrollToBottom,
                        info.fromFeed,
                        openFromCustomTabs
                    )
                }
        }
    }

    /**
     * Item shares pass context.section through even when it is null, while section shares use the
     * section carried by the info.
     */
    @JvmStatic
    fun performShare(context: SectionNavParams, info: ShareInfo) {
        when (info) {
            is ShareInfo.Item -> SocialHelper.shareItem(
                context.flipboardActivity,
                info.item,
                context.section,
                context.navFrom,
                info.position,
                info.showSheet,
                context.isNavFromItemPromoted
            )

            is ShareInfo.SectionShare -> SocialHelper.shareSection(
                context.flipboardActivity,
                info.section,
                context.navFrom,
                info.position
            )
        }
    }

    /**
     * Neutral-button handler for the comment education dialog; the dialog and button index are
     * ignored. Support opens only when the dialog's context is an Activity, otherwise the tap does
     * nothing.
     */
    private fun onCommentEduAction(
        context: Context,
        @Suppress("UNUSED_PARAMETER") di: DialogInterface,
        @Suppress("UNUSED_PARAMETER") i: Int
    ) {
        if (context is Activity) {
            HelpshiftManager.showPublishSupport(context, "1645")
        }
    }

    /**
     * Same handling as onCommentEduAction, with the same support argument, for the like education
     * dialog.
     */
    private fun onLikeEduAction(
        context: Context,
        @Suppress("UNUSED_PARAMETER") di: DialogInterface,
        @Suppress("UNUSED_PARAMETER") i: Int
    ) {
        if (context is Activity) {
            HelpshiftManager.showPublishSupport(context, "1645")
        }
    }

    /**
     * Shows the item's overflow menu with the hide, mute and delete flags and the scrolling state;
     * without a section no menu appears.
     */
    @JvmStatic
    fun performSectionAction(context: SectionNavParams, info: ItemActions) {
        when (info) {
            is ItemActions.OverflowArgs ->
                context.section?.let { section ->
                    FeedItemMenus.showItemOverflowMenu(
                        context.flipboardActivity,
                        info.view,
                        info.item,
                        section,
                        info.showHide,
                        info.showMute,
                        info.showDelete,
                        context.isScrolling,
                        context.isNavFromItemPromoted
                    )
                }
        }
    }

    /**
     * No provider is called here. The lambda reorders the providers into dispatch's parameter
     * order, so keep both lists aligned when adding one: provideFlipInfo and
     * provideExternalRepostInfo share the type () -> FlipInfo, and swapping them would still
     * compile.
     */
    fun createActionDispatcher(
        provideContext: () -> SectionNavParams,
        provideLikeInfo: () -> LikeInfo,
        provideCommentInfo: () -> CommentInfo,
        provideFlipInfo: () -> FlipInfo,
        provideShareInfo: () -> ShareInfo,
        provideExternalRepostInfo: () -> FlipInfo,
        provideMastodonBoostInfo: () -> MastodonBoostInfo
    ): (InteractionType, Boolean, Boolean) -> Unit {
        return { actionType, preferComment, allowActivity ->
            dispatch(
                provideLikeInfo,
                provideContext,
                provideCommentInfo,
                provideFlipInfo,
                provideShareInfo,
                provideExternalRepostInfo,
                provideMastodonBoostInfo,
                actionType,
                preferComment,
                allowActivity
            )
        }
    }

    /**
     * The share request runs on the IO scheduler and its completion is observed on the main
     * thread, where the toast is shown.
     */
    fun performMastodonBoost(context: SectionNavParams, info: MastodonBoostInfo) {
        // A flipped item is boosted through its original item
        val server = info.item.getFlipAttributionItem() ?: info.item
        // The request uses the attribution item's socialActivityId, but the toast afterwards looks
        // up its title from info.item's service.
        FlipboardManager.instance.userService.getApiService()
            .shareItem(server.socialActivityId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnComplete {
                // Runs only when the request completes, so no toast appears before the boost has
                // gone through.
                showShareAlert(info, context)
            }
            .subscribe(EmptyConsumer())
    }

    /**
     * Goes where [target] leads from [context]'s screen: an item's own page when [NavTarget.Item.openItem]
     * (as ActivityNavigator.openFeedItem opens it), else the section the item links to, if any.
     */
    @JvmStatic
    fun navigateTo(context: SectionNavParams, target: NavTarget) {
        // When an item has several section links only the first is opened; a null or empty list
        // leads nowhere.
        when (target) {
            is NavTarget.Item ->
                if (target.openItem) {
                    ads.ActivityNavigator.openFeedItem(context.flipboardActivity, target.item, context.navFrom)
                } else {
                    target.item.sectionLinks?.firstOrNull()?.let {
                        SectionLinkNavigator.create(it).open(context.flipboardActivity, context.navFrom)
                    }
                }
        }
    }

    /**
     * Handles opening a valid section link
     */
    fun openValidSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        // Unlike navigateTo, this takes a plain Context and an explicit navFrom rather than
        // SectionNavParams.
        SectionLinkNavigator.create(link).open(context, navFrom)
    }

    /**
     * The neutral button goes through onCommentEduAction, while the OK button has no listener and
     * only dismisses the dialog.
     */
    fun showUnfederatedCommentDialog(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.federation_edu_action_comment_for_unfederated_users_title)
            .setMessage(R.string.federation_edu_action_comment_for_unfederated_users_message)
            .setNeutralButton(R.string.profile_view_get_started_button_title) { di, i ->
                onCommentEduAction(context, di, i)
            }
            .setPositiveButton(R.string.ok_button, null)
            .show()
    }

    /**
     * Like variant of the dialog above, shown by dispatch for an allowed like of type "activity";
     * its neutral button goes through onLikeEduAction.
     */
    fun showUnfederatedLikeDialog(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.federation_edu_action_like_for_unfederated_users_title)
            .setMessage(R.string.federation_edu_action_like_for_unfederated_users_message)
            .setNeutralButton(R.string.profile_view_get_started_button_title) { di, i ->
                onLikeEduAction(context, di, i)
            }
            .setPositiveButton(R.string.ok_button, null)
            .show()
    }

    /**
     * Opens the list of flips for the item, used by dispatch when preferComment is set on FLIP;
     * nothing opens without a section.
     */
    fun performFlipComment(context: SectionNavParams, info: CommentInfo) {
        when (info) {
            is CommentInfo.Item ->
                context.section?.let {
                    CommentsNavigator.openFlips(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.fromFeed
                    )
                }
        }
    }

    /**
     * Opens the list of likes for the item, used by dispatch when preferComment is set on LIKE;
     * nothing opens without a section.
     */
    fun performLikeComment(context: SectionNavParams, info: CommentInfo) {
        when (info) {
            is CommentInfo.Item ->
                context.section?.let {
                    CommentsNavigator.openLikes(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.fromFeed
                    )
                }
        }
    }

    /**
     * Toggles the like through SocialHelper, forwarding the tapped view, likeType and promoted
     * flag; without a section nothing happens.
     */
    fun performLike(context: SectionNavParams, info: LikeInfo) {
        when (info) {
            is LikeInfo.Item ->
                context.section?.let {
                    SocialHelper.toggleItemLike(
                        context.flipboardActivity,
                        it,
                        info.item,
                        context.navFrom,
                        info.view,
                        info.likeType,
                        context.isNavFromItemPromoted
                    )
                }
        }
    }
}
