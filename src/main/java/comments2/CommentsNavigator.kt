package comments2

import app.commentary.CommentScreen
import app.commentary.EngagementTab
import app.settings.ExperimentalSettingsFragment
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Utility to navigator to various pieces of comment ui.
 *
 */
object CommentsNavigator {

    /**
     * Display routing code for comments. The comment drawer will be displayed,
     *      at the [commentaryDisplayType] passed in.
     *
     * @param activity context to launch from
     * @param section section for the item
     * @param item item for which comments will be looked up and displayed
     * @param showKeyboard if the keyboard should be shown to the user immediately after opening the comment drawer
     * @param isMagazineComment if comments should be displayed for a magazine
     * @param openFromCustomTabs if the comments are being opened from a custom tab
     * @param navFrom page performing this action
     * @param expandCaptionOnOpen if the comment drawer should have its caption in expanded mode
     * @param commentaryDisplayType tab which should be represented as the active tab in the drawer
     */
    private fun startCommentsScreen(
        commentaryDisplayType: EngagementTab,
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        showKeyboard: Boolean,
        expandCaptionOnOpen: Boolean,
        isMagazineComment: Boolean,
        openFromCustomTabs: Boolean,
    ) {
        // The newer comment screen is used unless the legacy setting is on.
        if (!ExperimentalSettingsFragment.isLegacyCommentsSheetEnabled()) {
            // The result is discarded and serves only as a gate. If the item lacks an id,
            // socialActivityId or service, nothing opens and the raw item is never sent to
            // CommentScreen.
            CommentaryConverter.buildCommentParams(
                context = activity,
                item = item,
                section = section,
                isMagazineComment = isMagazineComment,
                navFrom = navFrom,
            ) ?: return
            // An inactive activity launches nothing unless the call comes from custom tabs, which
            // skips this check.
            if (!(openFromCustomTabs || activity.isActive())) {
                return
            }

            // initialTab selects the visible tab. showKeyboard is not passed on this path.
            activity.startActivity(
                CommentScreen.createIntent(
                    context = activity,
                    item = item,
                    section = section,
                    commentaryDisplayType = commentaryDisplayType,
                    expandCaptionOnOpen = expandCaptionOnOpen,
                    isMagazineComment = isMagazineComment,
                    navFrom = navFrom,
                ),
            )
        } else {
            // This path skips both the item-field gate and the activity-state check.
            // commentaryDisplayType, expandCaptionOnOpen and isMagazineComment are not passed, so
            // comments, flips and likes all open the same screen here.
            activity.startActivity(
                CommentsActivity.createIntent(activity, section, item, navFrom, showKeyboard),
            )
            // Zero for both enter and exit animations launches the legacy screen with no
            // transition.
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Display routing code for comments. The comment drawer will be displayed,
     *      at the [EngagementTab.COMMENTS] tab.
     *
     * @param activity context to launch from
     * @param section section for the item
     * @param item item for which comments will be looked up and displayed
     * @param showKeyboard if the keyboard should be shown to the user immediately after opening the comment drawer
     * @param isMagazineComment if comments should be displayed for a magazine
     * @param openFromCustomTabs if the comments are being opened from a custom tab
     * @param navFrom page performing this action
     * @param expandCaptionOnOpen if the comment drawer should have its caption in expanded mode
     */
    fun openComments(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        showKeyboard: Boolean = false,
        expandCaptionOnOpen: Boolean = false,
        isMagazineComment: Boolean = false,
        openFromCustomTabs: Boolean = false,
    ) {
        // Only this entry point forwards caller-chosen showKeyboard and expandCaptionOnOpen; both
        // default to false.
        startCommentsScreen(
            commentaryDisplayType = EngagementTab.COMMENTS,
            activity = activity,
            section = section,
            item = item,
            navFrom = navFrom,
            showKeyboard = showKeyboard,
            expandCaptionOnOpen = expandCaptionOnOpen,
            isMagazineComment = isMagazineComment,
            openFromCustomTabs = openFromCustomTabs,
        )
    }

    /**
     * Display routing code for comments. The comment drawer will be displayed,
     *      at the [EngagementTab.FLIPS] tab.
     *
     * @param activity context to launch from
     * @param section section for the item
     * @param item item for which comments will be looked up and displayed
     * @param isMagazineComment if comments should be displayed for a magazine
     * @param openFromCustomTabs if the comments are being opened from a custom tab
     * @param navFrom page performing this action
     */
    fun openFlips(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        isMagazineComment: Boolean,
        openFromCustomTabs: Boolean = false,
    ) {
        // Opens on the flips tab with the keyboard hidden and the caption collapsed.
        startCommentsScreen(
            commentaryDisplayType = EngagementTab.FLIPS,
            activity = activity,
            section = section,
            item = item,
            navFrom = navFrom,
            showKeyboard = false,
            expandCaptionOnOpen = false,
            isMagazineComment = isMagazineComment,
            openFromCustomTabs = openFromCustomTabs,
        )
    }

    /**
     * Display routing code for comments. The comment drawer will be displayed,
     *      at the [EngagementTab.LIKES] tab.
     *
     * @param activity context to launch from
     * @param section section for the item
     * @param item item for which comments will be looked up and displayed
     * @param isMagazineComment if comments should be displayed for a magazine
     * @param openFromCustomTabs if the comments are being opened from a custom tab
     * @param navFrom page performing this action
     */
    fun openLikes(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        isMagazineComment: Boolean,
        openFromCustomTabs: Boolean = false,
    ) {
        // Opens on the likes tab with the keyboard hidden and the caption collapsed.
        startCommentsScreen(
            commentaryDisplayType = EngagementTab.LIKES,
            activity = activity,
            section = section,
            item = item,
            navFrom = navFrom,
            showKeyboard = false,
            expandCaptionOnOpen = false,
            isMagazineComment = isMagazineComment,
            openFromCustomTabs = openFromCustomTabs,
        )
    }
}
