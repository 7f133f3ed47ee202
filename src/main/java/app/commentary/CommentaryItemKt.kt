/*
 * Composables that draw the pieces of a comment list: a section heading, a comment-count line, a
 * "replying to" banner, and one row per comment. Each function is stateless and is driven only by
 * its parameters. Clicks go back to the caller through the lambdas it passes in, and no state is
 * shared between the functions. In the comment row, the only value kept across recompositions is
 * the mention model built from the commentary. That row lays out a thread indent, then the avatar,
 * name and time, then the like, reply and overflow actions, and finally the mention-aware body
 * text.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.ui.buttons.ResourceIconButton
import app.ui.buttons.PainterButton as PainterIconButton
import com.flipboard.data.models.Commentary
import time.TimeUtils
import images.LazyImage
import model.CommentaryMention
import app.social.Mention
import app.mentions.MentionText
import ui.textview.ExpandableText
import typography.TextStyles
import flipboard.core.R as AppResources
import com.flipboard.ui.core.R as UiR

/**
 * Draws a full-width heading on the primary surface, with 16dp padding on three sides but only 4dp
 * at the bottom.
 */
@Composable
fun sectionHeader(
    headerText: String
) {
    Text(
        text = headerText,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = UiR.color.surface_primary))
            .padding(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 4.dp
            ),
        color = colorResource(id = UiR.color.text_primary),
        style = TextStyles.Heading.medium
    )
}

@Composable
fun commentCountHeader(
    commentCount: Int
) {
    // Only a count of exactly 1 picks the single format; 0 and every larger count use the multiple
    // format. For example, 3 picks the multiple format and passes 3 as its format argument.
    val inlineContentFormat = if (commentCount == 1)
        AppResources.string.comment_single_inline_format
    else
        AppResources.string.comments_multiple_inline_format

    // The count is formatted into a string here, so CountDisplay receives finished text rather
    // than a number.
    CountDisplay(
        countDisplay = stringResource(inlineContentFormat, commentCount)
    )
}

@Composable
fun replyingToHeader(
    replyingToName: String,
    replyingToCommentaryText: String? = null,
    dismiss: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(colorResource(id = UiR.color.surface_tertiary))
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null dismiss means no close button is drawn; the 12dp spacer then matches the 12dp
            // start padding of the quoted text below.
            if (dismiss != null) {
                PainterIconButton(
                    painterResource(id = AppResources.drawable.ic_clear_round),
                    { dismiss.invoke() },
                    buttonSize = 36.dp,
                    iconSize = 20.dp,
                    tint = colorResource(id = AppResources.color.gray45)
                )
            } else {
                Spacer(modifier = Modifier.width(12.dp))
            }
            // The start padding is 0 because the button or spacer before it already provides the
            // gap. Long names are cut to one ellipsized line.
            Text(
                text = stringResource(AppResources.string.replying_to_format, replyingToName),
                modifier = Modifier.padding(
                    start = 0.dp,
                    top = 8.dp,
                    end = 8.dp,
                    bottom = 4.dp
                ),
                color = colorResource(id = UiR.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyles.Body.smallBold
            )
        }
        // The quoted text is skipped only when it is null. An empty string still creates an
        // ExpandableText, which collapses to two lines with more/less labels.
        if (replyingToCommentaryText != null) {
            ExpandableText(
                replyingToCommentaryText,
                Modifier.padding(
                    start = 12.dp,
                    top = 0.dp,
                    end = 12.dp,
                    bottom = 8.dp
                ),
                TextStyles.Body.small,
                colorResource(id = UiR.color.text_primary),
                maxLines = 2,
                showMoreText = stringResource(AppResources.string.more_button),
                showLessText = stringResource(AppResources.string.less_button)
            )
        }
    }
}

/**
 * Renders one comment row. The flags only decide which actions appear and how they are tinted, and
 * every callback is handed unchanged to the control that triggers it.
 */
@Composable
fun commentaryItem(
    commentary: Commentary,
    likedByUserAvatarURL: String?,
    likedByUserAvatarPlaceholderColor: Int?,
    canComment: Boolean,
    canLike: Boolean,
    showLikeCounts: Boolean,
    showDislikeCounts: Boolean,
    isLiked: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: (() -> Unit),
    onClickLike: (() -> Unit),
    onClickAuthor: (() -> Unit),
    onMentionSelected: ((Mention) -> Unit)
) {
    // IntrinsicSize.Min gives the row a height measured from its content. This lets the
    // fillMaxHeight thread line below stretch exactly to the comment's height instead of depending
    // on the parent's constraints.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(colorResource(id = UiR.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Replies are indented by their thread depth and get a vertical thread line
        if (commentary.threadParents.isNotEmpty()) {
            // The indent is (depth - 1) * 16dp, then a 2dp line, then a 16dp gap. At depth 1 there
            // is no leading spacer, giving 18dp in total. At depth 3 the spacer is 32dp, giving
            // 50dp before the content column.
            val size = commentary.threadParents.size
            if (size > 1) {
                Spacer(modifier = Modifier.width((size - 1) * 16.dp))
            }
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(2.dp)
                    .background(colorResource(id = UiR.color.surface_primary_reverse))
            )
            Spacer(modifier = Modifier.width(16.dp))
        }

        Column(
            modifier = Modifier.padding(vertical = 4.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 32dp avatar falls back to an empty name when authorDisplayName is null. It
                // can show the liking user's avatar as an overlay, and the placeholder Int is used
                // as a painter resource id. Clicking the avatar calls the same onClickAuthor as
                // clicking the name.
                LazyImage(
                    32.dp,
                    commentary.authorDisplayName ?: "",
                    commentary.authorImage?.mediumURL,
                    overlayImageUrl = likedByUserAvatarURL,
                    overlayPlaceholder = likedByUserAvatarPlaceholderColor?.let { painterResource(id = it) },
                    backgroundColor = colorResource(id = AppResources.color.white),
                    borderColor = colorResource(id = UiR.color.border_stroke),
                    borderWidth = 0.75.dp,
                    onClick = onClickAuthor
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the name and time whatever width is left after the fixed 32dp
                // action buttons, so long text ellipsizes instead of pushing the buttons off the
                // row.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = commentary.authorDisplayName ?: "",
                        modifier = Modifier.clickable(onClick = onClickAuthor),
                        color = colorResource(id = UiR.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.Label.medium
                    )
                    // A null dateCreated shows an empty line. Otherwise the timestamp is formatted
                    // with the current composition's Context.
                    Text(
                        text = commentary.dateCreated?.let {
                            TimeUtils.formatTimestamp(
                                it,
                                LocalContext.current,
                                false
                            )
                        } ?: "",
                        color = colorResource(id = UiR.color.text_tertiary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.Body.small
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))

                // The like button appears only when showLikeCounts is true. isLiked picks both the
                // icon (filled or outline heart) and the tint (red or the primary icon color).
                if (showLikeCounts) {
                    val likeColor = if (isLiked) {
                        Color.Red
                    } else {
                        colorResource(id = UiR.color.icon_primary)
                    }
                    ResourceIconButton(
                        if (isLiked) AppResources.drawable.ic_blnc_heart_filled else AppResources.drawable.ic_blnc_heart,
                        onClickLike,
                        Modifier.size(32.dp),
                        Modifier.padding(6.dp),
                        tint = likeColor,
                        alpha = if (showDislikeCounts) 0.38f else 1.0f
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }

                // The reply action is drawn only when canComment is true, and tapping it calls
                // onReplySelect.
                if (canComment) {
                    ResourceIconButton(
                        AppResources.drawable.ic_reply_action,
                        onReplySelect,
                        Modifier.size(32.dp),
                        tint = colorResource(id = UiR.color.icon_primary),
                        alpha = if (canLike) 0.38f else 1.0f
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // The overflow menu is always drawn and receives the commentary along with the
                // caller's option list.
                OverflowMenu(
                    Modifier.size(32.dp),
                    colorResource(id = UiR.color.icon_primary),
                    commentary,
                    overflowOptions
                )
            }

            // The mention model is keyed on commentary. It is rebuilt only when a commentary that
            // is not equal to the previous one is passed; recompositions caused only by other
            // parameters reuse it.
            val mention = remember(commentary) {
                CommentaryMention.fromCommentary(commentary)
            }
            // Taps on mentions inside the body are forwarded to onMentionSelected.
            MentionText(
                Modifier.padding(top = 8.dp),
                mention,
                onMentionSelected
            )
        }
    }
}
