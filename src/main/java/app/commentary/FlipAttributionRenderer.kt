package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.g0_2
import app.social.Mention
import app.social.SectionLinkPicker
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
        ShowFlipAttribution(
            attribution = attribution,
            networkUrl = commentItem.serviceBadgeUrl,
            iconRes = if (commentItem.service == "activity") {
                R.drawable.ic_service_fediverse
            } else {
                null
            },
            enabled = enabled,
            commentsAllowed = commentItem.isCommentingAllowed,
            missingFederation = commentItem.isMissingFederation,
            showPopUpMenu = CommentScreen.getCommentViewModelOf(screen).getCommentActions(
                g0_2.g().current,
                true,
                null
            ),
            onClick = { notifyAttributionClick(onAttributionClick, attribution, commentItem) },
            onFirstLinkClicked = { openFirstSectionLink(attribution, screen) },
            onLastLinkClicked = { openLastSectionLink(attribution, screen) },
            onMentionClicked = { mention ->
                onAttributionMentionSelected(screen, attribution, mention)
            }
        )
    }

    private fun notifyAttributionClick(
        onClick: ((ReplyTarget, Boolean) -> Unit)?,
        attribution: CommentAttribution,
        commentItem: CommentItem
    ) {
        if (onClick != null) {
            onClick(ReplyTarget.AttributionMention(attribution), commentItem.isMissingFederation)
        }
    }

    private fun openFirstSectionLink(attribution: CommentAttribution, screen: CommentScreen) {
        val links = attribution.sectionLinks ?: return
        SectionLinkPicker.first(links)?.let {
            CommentScreen.openSectionFromLink(screen, it)
        }
    }

    private fun openLastSectionLink(attribution: CommentAttribution, screen: CommentScreen) {
        val links = attribution.sectionLinks ?: return
        SectionLinkPicker.last(links)?.let {
            CommentScreen.openSectionFromLink(screen, it)
        }
    }

    private fun onAttributionMentionSelected(screen: CommentScreen, attribution: CommentAttribution, mention: Mention) {
        CommentScreen.replyToMention(screen, mention, attribution.sectionLinks)
    }
}
