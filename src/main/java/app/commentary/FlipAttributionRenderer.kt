/*
 * Renders a flip attribution row and wires its callbacks to the comment screen. Reply taps go to
 * the optional onAttributionClick with an attribution target, author taps open the attribution's
 * first section link, magazine taps open its last one, and picked mentions reply using the
 * attribution's section links. The overflow menu comes from the comment view model's
 * getCommentActions.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.social.Mention
import flipboard.core.R

class FlipAttributionRenderer(
    private val attribution: CommentAttribution,
    private val commentItem: CommentItem,
    private val enabled: Boolean,
    private val screen: CommentScreen,
    private val onAttributionClick: ((ReplyTarget, Boolean) -> Unit)?
) {
    @Composable
    fun LazyItemScope.renderAttribution() {
        // The fediverse icon becomes the default avatar only when the item's service is exactly
        // "activity", and any other service, including null, gets null. isFastFlip follows the
        // enabled flag, and the reply control is dimmed for users missing federation.
        ShowFlipAttribution(
            flipAttribution = attribution,
            defaultHandle = commentItem.serviceBadgeUrl,
            defaultAvatarColor = if (commentItem.service == "activity") {
                R.drawable.ic_service_fediverse
            } else {
                null
            },
            isFastFlip = enabled,
            isFastReply = commentItem.allowCommenting,
            replyDimmed = commentItem.userIsMissingFederation,
            overflowOptions = CommentScreen.getCommentViewModelOf(screen).getCommentActions(
                LocalContext.current,
                true,
                null
            ),
            onReplySelect = { notifyAttributionClick(onAttributionClick, attribution, commentItem) },
            onClickAuthor = { openFirstSectionLink(attribution, screen) },
            onClickMagazine = { openLastSectionLink(attribution, screen) },
            onMentionSelected = { mention ->
                onAttributionMentionSelected(screen, attribution, mention)
            }
        )
    }

    private fun notifyAttributionClick(
        onClick: ((ReplyTarget, Boolean) -> Unit)?,
        attribution: CommentAttribution,
        commentItem: CommentItem
    ) {
        // Without a callback, a reply tap does nothing.
        if (onClick != null) {
            onClick(ReplyTarget.AttributionMention(attribution), commentItem.userIsMissingFederation)
        }
    }

    private fun openFirstSectionLink(attribution: CommentAttribution, screen: CommentScreen) {
        val links = attribution.sectionLinks ?: return
        links.firstOrNull()?.let {
            CommentScreen.openSectionFromLink(screen, it)
        }
    }

    /**
     * With a single link, first and last are the same link, so author and magazine taps open the
     * same section; a null or empty list opens nothing.
     */
    private fun openLastSectionLink(attribution: CommentAttribution, screen: CommentScreen) {
        val links = attribution.sectionLinks ?: return
        links.lastOrNull()?.let {
            CommentScreen.openSectionFromLink(screen, it)
        }
    }

    private fun onAttributionMentionSelected(screen: CommentScreen, attribution: CommentAttribution, mention: Mention) {
        CommentScreen.replyToMention(screen, mention, attribution.sectionLinks)
    }
}
