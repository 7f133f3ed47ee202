package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.mentions.MentionText
import app.social.Mention
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import model.CommentaryMention
import com.flipboard.ui.core.R as UiR

/** How deep a reply is indented for each parent it has. */
private val threadIndent = 16.dp

/**
 * One comment, like or flip of the comment screen: its author (tapping opens the author's profile
 * when the commentary links it), its text with mentions, the magazine a flip went into, and a reply
 * button when commenting is allowed and the caller handles replies.
 */
@Composable
fun CommentaryRow(
    commentary: Commentary,
    commentItem: CommentItem? = null,
    allowCommenting: Boolean = false,
    onReplyClicked: ((CommentSubmission, Boolean) -> Unit)? = null,
    onMentionClicked: ((Mention, List<ValidSectionLink>?) -> Unit)? = null,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
) {
    val authorLink = commentary.sectionLinks?.firstOrNull { it.type == "author" }
    val magazineLink = commentary.sectionLinks?.firstOrNull { it.type == "magazine" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        if (commentary.threadParents.isNotEmpty()) {
            Spacer(modifier = Modifier.width(threadIndent * commentary.threadParents.size))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = commentary.authorDisplayName ?: commentary.authorUsername ?: "",
                modifier = if (authorLink != null) Modifier.clickable { onSectionLinkClicked(authorLink) } else Modifier,
                color = colorResource(UiR.color.text_primary),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A flip names the magazine it went into; the item's own magazine is not repeated.
            if (magazineLink != null && magazineLink.remoteId != commentItem?.sectionRemoteId) {
                Text(
                    text = magazineLink.title ?: magazineLink.remoteId,
                    modifier = Modifier.clickable { onSectionLinkClicked(magazineLink) },
                    color = colorResource(UiR.color.text_tertiary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (!commentary.text.isNullOrEmpty()) {
                val mentionsString = remember(commentary) { CommentaryMention.fromCommentary(commentary) }
                MentionText(
                    modifier = Modifier.padding(top = 4.dp),
                    mentionsString = mentionsString,
                    onMentionSelected = { mention -> onMentionClicked?.invoke(mention, commentary.sectionLinks) },
                )
            }
            if (allowCommenting && onReplyClicked != null) {
                Text(
                    text = stringResource(flipboard.core.R.string.reply_button),
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clickable { onReplyClicked(CommentSubmission.forComment(commentary), false) },
                    color = colorResource(UiR.color.text_tertiary),
                )
            }
        }
    }
}

/** The pinned header of an item's comments: its title and who it is by. */
@Composable
fun ItemHeader(commentItem: CommentItem) {
    val context = commentItem.contextItem
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(16.dp),
    ) {
        Text(
            text = context.title ?: context.captionText ?: "",
            color = colorResource(UiR.color.text_primary),
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        context.attribution?.let {
            Text(text = it, color = colorResource(UiR.color.text_tertiary), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The header of a status item: who posted it and its text, cut to three lines until it is tapped
 * (then [onExpandCaption] runs); its section links open through [onSectionLinkClicked].
 */
@Composable
fun StatusHeader(
    commentItem: CommentItem,
    showFullCaption: Boolean,
    onExpandCaption: () -> Unit,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
) {
    val context = commentItem.contextItem
    val authorLink = context.sectionLinks?.firstOrNull { it?.type == "author" }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(16.dp),
    ) {
        context.attribution?.let {
            Text(
                text = it,
                modifier = if (authorLink != null) Modifier.clickable { onSectionLinkClicked(authorLink) } else Modifier,
                color = colorResource(UiR.color.text_primary),
                fontWeight = FontWeight.Bold,
            )
        }
        val text = context.captionText ?: context.title
        if (text != null) {
            Text(
                text = text,
                modifier = if (showFullCaption) Modifier else Modifier.clickable { onExpandCaption() },
                color = colorResource(UiR.color.text_primary),
                maxLines = if (showFullCaption) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Who flipped the item, into which magazine, with their caption (cut to three lines unless
 * [showFullCaption]); a reply button answers the item when commenting is allowed.
 */
@Composable
fun FlipAttributionRow(
    attribution: CommentAttribution,
    commentItem: CommentItem,
    showFullCaption: Boolean,
    onReplyClicked: ((CommentSubmission, Boolean) -> Unit)?,
    onSectionLinkClicked: (ValidSectionLink) -> Unit,
) {
    val magazineLink = attribution.sectionLinks?.firstOrNull { it?.type == "magazine" }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = attribution.authorDisplayName ?: "",
                color = colorResource(UiR.color.text_primary),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            attribution.magazineTitle?.let { title ->
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = title,
                    modifier = if (magazineLink != null) Modifier.clickable { onSectionLinkClicked(magazineLink) } else Modifier,
                    color = colorResource(UiR.color.text_tertiary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        attribution.text?.let {
            Text(
                text = it,
                color = colorResource(UiR.color.text_primary),
                maxLines = if (showFullCaption) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (commentItem.allowCommenting && onReplyClicked != null) {
            Text(
                text = stringResource(flipboard.core.R.string.reply_button),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { onReplyClicked(CommentSubmission.forItem(commentItem), false) },
                color = colorResource(UiR.color.text_tertiary),
            )
        }
    }
}

/** One suggested user while typing a mention: display name and handle. */
@Composable
fun MentionSuggestionRow(mention: Mention, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(text = mention.displayName, color = colorResource(UiR.color.text_primary), fontWeight = FontWeight.Bold)
        Text(text = "@" + mention.username, color = colorResource(UiR.color.text_tertiary))
    }
}

/** Above the new-comment field: whom the comment answers and the start of their text. */
@Composable
fun ReplyingToHeader(authorName: String, commentText: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_secondary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(text = authorName, color = colorResource(UiR.color.text_primary), fontWeight = FontWeight.Bold)
        commentText?.let {
            Text(text = it, color = colorResource(UiR.color.text_primary), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
