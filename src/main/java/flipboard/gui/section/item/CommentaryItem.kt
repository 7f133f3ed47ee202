/*
 * Builds the Compose pieces of a commentary card: an author bar with an overflow menu, an
 * attribution block with the commentary text and a magazine line, and a padded row of core
 * actions. The author bar places the overflow menu at its end only when a commentary is present.
 * The menu keeps its open or closed state, and which confirmation dialog is showing, in remembered
 * booleans. Every user action is handed to a callback from the caller, so these functions only
 * decide what is shown and which callback fires.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import avatars.Avatar
import app.compose.components.IconActionButton
import ui.ViewUtils.copyToClipboard
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import app.social.Mention
import model.CommentaryMention as MentionedText
import sectionlink.findSectionLink as findMagazineLink
import app.ui.dialogs.ConfirmationDialog
import flipboard.core.R
import flipboard.gui.section.InteractionStates
import flipboard.gui.section.InteractionType
import flipboard.gui.section.renderCoreActions as SectionActionButtons
import app.mentions.MentionText
import styling.StyledStrings
import theme.AppTheme
import com.flipboard.ui.core.R as CoreUiR

/**
 * Draws an overflow button with a dropdown and three confirmation dialogs. Each menu item first
 * sets dropdownExpanded to false, then either raises a dialog flag or runs a callback, so the menu
 * never stays open under a dialog. Each dialog's dismiss clears only its own flag, and its confirm
 * passes the same commentary to the matching callback.
 */
@Composable
private fun renderCommentaryMenu(
    commentary: Commentary,
    currentUserId: String,
    reportUser: (Commentary) -> Unit,
    blockUser: (Commentary) -> Unit,
    muteUser: (Commentary) -> Unit,
    moreOptions: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // These flags are remembered, so they survive recomposition but start over as false whenever
    // this composable leaves and re-enters composition.
    var dropdownExpanded by remember { mutableStateOf(false) }
    var reportDialogOpened by remember { mutableStateOf(false) }
    var blockDialogOpened by remember { mutableStateOf(false) }
    var muteDialogOpened by remember { mutableStateOf(false) }
    // True only when the commentary's author is the viewer, e.g. userId "u1" with currentUserId
    // "u1". In that case the report, block and mute items are left out, and only copy and more
    // options can appear.
    val isValidUser = commentary.userId == currentUserId

    Box(Modifier) {
        // The button toggles the menu, so a second tap while it is open closes it, just as
        // dismissing outside the menu does.
        IconActionButton(
            icon = Icons.Filled.MoreVert,
            onClick = { dropdownExpanded = !dropdownExpanded },
            backgroundColor = Color.Transparent,
            size = 24.dp,
            tint = colorResource(CoreUiR.color.text_primary_reverse),
        )

        DropdownMenu(
            expanded = dropdownExpanded,
            onDismissRequest = { dropdownExpanded = false },
        ) {
            // Copying the text into a local val lets it be used as non-null inside the click
            // lambda, and the copy item is skipped entirely when the commentary has no text.
            val text = commentary.text
            if (text != null) {
                DropdownMenuItem(
                    onClick = {
                        dropdownExpanded = false
                        copyToClipboard(context, text)
                    },
                ) {
                    Text(stringResource(id = R.string.copy))
                }
            }
            // Moderation actions are only offered on other users' commentary
            if (!isValidUser) {
                // Report, block and mute each open a confirmation dialog instead of acting at
                // once; the callback runs only from that dialog's confirm button.
                DropdownMenuItem(
                    onClick = {
                        dropdownExpanded = false
                        reportDialogOpened = true
                    },
                ) {
                    Text(stringResource(id = R.string.report_user))
                }
                DropdownMenuItem(
                    onClick = {
                        dropdownExpanded = false
                        blockDialogOpened = true
                    },
                ) {
                    Text(stringResource(id = R.string.block_user))
                }
                DropdownMenuItem(
                    onClick = {
                        dropdownExpanded = false
                        muteDialogOpened = true
                    },
                ) {
                    Text(stringResource(id = R.string.mute_user))
                }
            }
            // moreOptions defaults to null, which hides this item; callers that pass a lambda get
            // it as the last entry.
            if (moreOptions != null) {
                DropdownMenuItem(
                    onClick = {
                        dropdownExpanded = false
                        moreOptions()
                    },
                ) {
                    Text(stringResource(id = R.string.more_options))
                }
            }
        }
    }

    // The dialogs are composed outside the Box, so they show based on their own flags after the
    // dropdown has already collapsed.
    if (reportDialogOpened) {
        ConfirmationDialog(
            onDismissRequest = { reportDialogOpened = false },
            confirmButtonText = stringResource(id = R.string.flag_inappropriate),
            onConfirmClicked = { reportUser(commentary) },
            dismissButtonText = stringResource(id = R.string.cancel_button),
            title = { Text(stringResource(id = R.string.report_content_title)) },
            text = { Text(stringResource(id = R.string.report_content_body)) },
        )
    }

    if (blockDialogOpened) {
        ConfirmationDialog(
            onDismissRequest = { blockDialogOpened = false },
            confirmButtonText = stringResource(id = R.string.block_user_confirm_button),
            onConfirmClicked = { blockUser(commentary) },
            dismissButtonText = stringResource(id = R.string.cancel_button),
            title = {
                Text(stringResource(id = R.string.block_user_alert_title, commentary.authorDisplayName.toString()))
            },
            text = { Text(stringResource(id = R.string.block_user_body)) },
        )
    }

    if (muteDialogOpened) {
        ConfirmationDialog(
            onDismissRequest = { muteDialogOpened = false },
            confirmButtonText = stringResource(id = R.string.hide_confirm_button),
            onConfirmClicked = { muteUser(commentary) },
            dismissButtonText = stringResource(id = R.string.cancel_button),
            title = { Text(stringResource(id = R.string.mute_user_title)) },
            text = {
                Text(
                    stringResource(
                        id = R.string.confirm_mute_user_optional_msg_format,
                        commentary.authorDisplayName.toString(),
                    ),
                )
            },
        )
    }
}

/**
 * Shows the commentary text with tappable mentions on a secondary surface, then the author's
 * avatar and name and, when the link has a title, an "added to magazine" line. Taps on the text's
 * more action, a mention, the name or the magazine line each go to their own callback.
 */
@Composable
private fun renderAttributionRow(
    commentary: Commentary,
    link: ValidSectionLink,
    showMoreAction: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
    onAuthorSelected: () -> Unit,
    onMagazineSelected: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.note_surface_secondary))
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        // A null text is treated as empty, and then the mention text and its 12dp spacer are both
        // skipped.
        val mention = commentary.text ?: ""
        if (mention.isNotEmpty()) {
            // The mention parse is keyed on the commentary, so it reruns only when a different
            // commentary object arrives, not on every recomposition.
            val validMentions = remember(commentary) { MentionedText.fromCommentary(commentary) }
            // The text is limited to four lines and can expand; showMoreAction is called from the
            // more control.
            MentionText(
                modifier = Modifier.fillMaxWidth(),
                mentionsString = validMentions,
                onMentionSelected = onMentionSelected,
                textStyle = AppTheme.TextStyles.body,
                color = colorResource(CoreUiR.color.text_primary_reverse),
                maxLines = 4,
                expandable = true,
                onMoreClick = showMoreAction,
            )
            Spacer(Modifier.height(12.dp))
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Avatar(
                40.dp,
                commentary.authorDisplayName ?: "",
                commentary.authorImage?.fallbackUrl,
                backgroundColor = colorResource(R.color.gray_lightest),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.fillMaxWidth()) {
                Text(
                    commentary.authorDisplayName ?: "",
                    modifier = Modifier.clickable { onAuthorSelected() },
                    color = colorResource(CoreUiR.color.text_primary_reverse),
                    maxLines = 1,
                    style = AppTheme.TextStyles.label,
                )
                val sectionTitle = link.title
                if (sectionTitle != null) {
                    // The formatted sentence is searched for the title, and only that span is
                    // drawn in the primary color, while the rest uses the secondary color set on
                    // the Text.
                    val addedToMagazineString = stringResource(R.string.added_to_magazine_format, sectionTitle)
                    // Highlight the magazine title inside the formatted sentence
                    val titleStart = addedToMagazineString.indexOf(sectionTitle)
                    val addedToMagazineText =
                        AnnotatedString(
                            addedToMagazineString,
                            listOf(
                                AnnotatedString.Range(
                                    SpanStyle(color = colorResource(CoreUiR.color.text_primary_reverse)),
                                    titleStart,
                                    sectionTitle.length + titleStart,
                                ),
                            ),
                        )
                    // The whole line, not just the highlighted title, responds to a tap and calls
                    // onMagazineSelected.
                    Text(
                        addedToMagazineText,
                        modifier = Modifier.clickable { onMagazineSelected() },
                        color = colorResource(CoreUiR.color.text_secondary_reverse),
                        maxLines = 1,
                        style = AppTheme.TextStyles.label,
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Places the shared action row between two 12dp spacers, always left-aligned and on a dark
 * background. The import is aliased so that this call reaches the imported function rather than
 * this private one of the same name.
 */
@Composable
private fun renderCoreActions(
    states: InteractionStates,
    onCoreActionClick: (InteractionType, Boolean, Boolean) -> Unit,
) {
    Spacer(Modifier.height(12.dp))
    SectionActionButtons(
        states = states,
        centerAllActions = false,
        backgroundAlwaysDark = true,
        onCoreActionClick = onCoreActionClick,
    )
    Spacer(Modifier.height(12.dp))
}

/**
 * A one-line header: avatar, name, and either a magazine line or the post date, then the overflow
 * menu. commentary may be null; then the avatar and name taps do nothing, the magazine line cannot
 * appear, and no menu is drawn.
 */
@Composable
private fun AuthorBar(
    commentary: Commentary?,
    currentUserId: String,
    authorImageUrl: String?,
    authorDisplayName: String,
    authorPostDate: String,
    showRel: Boolean,
    onLinkSelected: (ValidSectionLink) -> Unit,
    reportUser: (Commentary) -> Unit,
    blockUser: (Commentary) -> Unit,
    muteUser: (Commentary) -> Unit,
    moreOptions: () -> Unit,
) {
    // Opens the author's own section link, if the commentary carries one
    fun triggerAuthorLinkSelected() {
        // Returns quietly when there is no commentary or no links, and does nothing when no link
        // has type "author".
        val links = commentary?.sectionLinks ?: return
        val first = links.firstOrNull { it.type == "author" }
        if (first != null) {
            onLinkSelected(first)
        }
    }

    Row(
        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar and the name both call the same local function, so a tap on either one opens
        // the same author link.
        Avatar(
            32.dp,
            authorDisplayName,
            authorImageUrl,
            backgroundColor = colorResource(R.color.gray_lightest),
            onClick = ::triggerAuthorLinkSelected,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the leftover width, which keeps the menu button at
        // the row's end even with long names.
        Column(Modifier.weight(1f)) {
            ClickableText(
                AnnotatedString(authorDisplayName),
                style = AppTheme.TextStyles.smallLabel.copy(color = colorResource(CoreUiR.color.text_primary_reverse)),
                maxLines = 1,
                onClick = { triggerAuthorLinkSelected() },
            )
            // The magazine line needs all three: showRel set, a link found, and a non-null title
            // on it. Otherwise the post date takes its place.
            val firstValidLink = commentary?.sectionLinks?.let { findMagazineLink(it) }
            val sourceName = firstValidLink?.title
            if (showRel && firstValidLink != null && sourceName != null) {
                // A tap on this line opens the link found above, not the author link.
                Text(
                    StyledStrings.formatHighlighted(
                        CoreUiR.color.text_primary_reverse,
                        R.string.added_to_magazine_format,
                        sourceName,
                    ),
                    modifier = Modifier.clickable { onLinkSelected(firstValidLink) },
                    color = colorResource(CoreUiR.color.text_secondary_reverse),
                    maxLines = 1,
                    style = AppTheme.TextStyles.smallLabel,
                )
            } else {
                Text(
                    authorPostDate,
                    color = colorResource(CoreUiR.color.text_secondary_reverse),
                    maxLines = 1,
                    style = AppTheme.TextStyles.smallLabel,
                )
            }
        }
        // AuthorBar always passes a non-null moreOptions, so the more options item is always in
        // this menu when it is shown.
        if (commentary != null) {
            renderCommentaryMenu(commentary, currentUserId, reportUser, blockUser, muteUser, moreOptions)
        }
    }
}
