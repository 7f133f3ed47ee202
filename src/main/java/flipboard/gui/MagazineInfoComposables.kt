/*
 * Builds the Compose parts of a magazine info screen: an action bar, a header with cover and
 * contributor summary, the description, a contributors section, single contributor rows,
 * notification settings and edit/delete buttons. Every function here holds no state of its own; it
 * draws only from its parameters and reports taps through callback lambdas, so the caller must
 * pass new values before anything on screen changes. magazineActionBar and contributorRow both use
 * the private actionButton, whose label, colours and clickability all follow
 * MagazineScreenStates.ActionState. magazineHeader gets its subtitle from contributorsSummary and
 * its cover from magazineCoverImage, which draws a placeholder when no image address is given.
 */
package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.buttons.iconButton
import app.ui.buttons.imageButton
import app.ui.buttons.textButton
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import avatar.UserAvatar
import flipboard.gui.section.AuthorTextBuilder
import flipboard.model.Author
import theme.AppTypography
import flipboard.core.R as AppResources
import com.flipboard.ui.core.R as UiR

/**
 * Stacks the edit and delete text buttons, centred, under a 24dp top gap; each tap is passed
 * straight to its callback.
 */
@Composable
internal fun editDeleteButtons(
    editClick: () -> Unit,
    deleteClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        textButton(
            onClick = editClick,
            text = stringResource(AppResources.string.magazine_info_edit_magazine_details),
            textColor = colorResource(
                id = AppResources.color.text_black
            )
        )
        // The delete label uses brand red, while the edit label above uses black text, so the two
        // actions look different.
        textButton(
            onClick = deleteClick,
            text = stringResource(AppResources.string.delete_section_alert_title),
            textColor = colorResource(
                id = AppResources.color.brand_red
            )
        )
    }
}

/**
 * Top bar with a back icon on the left and the state-driven action button pushed to the right
 * edge.
 */
@Composable
internal fun magazineActionBar(
    actionState: MagazineScreenStates.ActionState,
    onBackPressed: () -> Unit,
    actionButtonPressed: () -> Unit
) {
    // Horizontal padding is zero because the back icon button brings its own touch area; only the
    // 12dp vertical padding sets the bar height around it.
    Row(
        modifier = Modifier
            .background(
                colorResource(
                    AppResources.color.magazine_info_header_background
                )
            )
            .fillMaxWidth()
            .padding(
                horizontal = 0.dp,
                vertical = 12.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        iconButton(
            icon = Icons.Outlined.ArrowBack,
            onClick = { onBackPressed() },
            tint = colorResource(id = UiR.color.text_primary)
        )
        // The weighted spacer takes all free width, which pushes the action button to the far
        // right, leaving only the fixed 16dp gap after it.
        Spacer(modifier = Modifier.weight(1f))
        // actionButtonPressed can only fire for Follow or Unfollow, because actionButton turns off
        // clicks for every other state.
        actionButton(
            actionState = actionState,
            onClick = actionButtonPressed
        )
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Shows the contributors heading, an optional invite/leave/verify button and an optional manage
 * contributors button. The first button shows unless inviteState is None; the second shows only
 * for an Owner when showCoverImage is true.
 */
@Composable
internal fun contributorsSection(
    actionState: MagazineScreenStates.ActionState,
    inviteState: MagazineScreenStates.InviteState,
    showCoverImage: Boolean,
    belongsToLegacy: Boolean,
    onInviteStateClick: () -> Unit,
    onManageContributorsClick: () -> Unit
) {
    // Leave is drawn in brand red as a leaving action; every other state uses black. The manage
    // button below reuses this colour too.
    val inviteButtonColor = when (inviteState) {
        MagazineScreenStates.InviteState.Leave -> AppResources.color.brand_red
        else -> AppResources.color.text_black
    }
    // States not listed here get an empty label, but the only one that hides the button is None,
    // so any such state would show a blank text button.
    val inviteButtonLabel = when (inviteState) {
        MagazineScreenStates.InviteState.Leave -> stringResource(AppResources.string.magazine_info_leave_contributors)
        MagazineScreenStates.InviteState.InviteOthers -> stringResource(AppResources.string.invite_contributors_short_button)
        MagazineScreenStates.InviteState.Verify -> stringResource(AppResources.string.accept_invite_magazine_cover_button)
        else -> ""
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(AppResources.string.contributors_header).uppercase(),
            color = colorResource(id = UiR.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            ),
        )
        Spacer(modifier = Modifier.height(12.dp))
        // For example, actionState Owner with showCoverImage true gives showButtons true, while
        // Owner with false, or Follow with true, gives false.
        val showButtons =
            actionState == MagazineScreenStates.ActionState.Owner && showCoverImage
        // When the manage button follows, the invite button gets no bottom padding because the
        // manage button adds its own 12dp below; otherwise the invite button takes that 12dp
        // itself.
        val bottomPadding = if (showButtons) {
            0.dp
        } else {
            12.dp
        }
        AnimatedVisibility(
            visible = inviteState != MagazineScreenStates.InviteState.None,
            modifier = Modifier.padding(bottom = bottomPadding)
        ) {
            textButton(
                onClick = onInviteStateClick,
                text = inviteButtonLabel,
                textColor = colorResource(id = inviteButtonColor)
            )
        }
        AnimatedVisibility(
            visible = showButtons,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            // The label depends on belongsToLegacy: legacy magazines get the edit contributors
            // wording and all others get the manage contributors wording.
            textButton(
                onClick = onManageContributorsClick,
                text = stringResource(
                    if (belongsToLegacy) {
                        AppResources.string.magazine_menu_edit_contributors
                    } else AppResources.string.magazine_info_manage_contributors
                ),
                textColor = colorResource(id = inviteButtonColor)
            )
        }
    }
}

/**
 * One row of a grouped contributor list: avatar, name, optional note, an owner badge and an
 * optional remove button. The whole row opens the profile when tapped.
 */
@Composable
internal fun contributorRow(
    userDisplayName: String,
    userNote: String?,
    imageUrl: String?,
    isUserContributor: Boolean,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    isOwnerContributor: Boolean = false,
    onProfileSelected: () -> Unit,
    onRemoveContributorSelected: () -> Unit
) {
    // Corners are rounded by place in the list, so stacked rows form one card. A lone row (first
    // and last) is rounded on all sides, the top row only at the top, the bottom row only at the
    // bottom, and middle rows keep square corners.
    val shape = when {
        (isFirst && isLast) -> RoundedCornerShape(14.dp)
        (isFirst) -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
        (isLast) -> RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
        else -> RectangleShape
    }

    // The background comes before the padding, so the 8dp vertical padding is tinted too. The
    // clickable comes after it, so it covers only the space inside that padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(id = UiR.color.surface_tertiary),
                shape = shape
            )
            .padding(vertical = 8.dp)
            .clickable(
                enabled = true,
                role = Role.Button,
                onClick = onProfileSelected
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        UserAvatar(48.dp, userDisplayName, imageUrl)
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) lets the text column take the width left between the avatar and the trailing
        // buttons, so long names are cut with an ellipsis and do not push the buttons off the row.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = userDisplayName,
                color = colorResource(id = UiR.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The note line is left out when userNote is null; an empty string still adds an empty
            // Text.
            userNote?.let {
                Text(
                    text = it,
                    color = colorResource(id = UiR.color.text_tertiary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // The owner badge reuses actionButton in the Owner state, which is never clickable, so the
        // empty onClick is never called.
        if (isOwnerContributor) {
            actionButton(
                actionState = MagazineScreenStates.ActionState.Owner,
                onClick = { }
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The remove button appears only when isUserContributor is true and the row is not the
        // owner's, so the owner row never offers removal.
        if (isUserContributor && !isOwnerContributor) {
            imageButton(
                icon = AppResources.drawable.ic_clear_round,
                onClick = onRemoveContributorSelected,
                modifier = Modifier,
                enabled = true,
                contentDescription = "",
                tint = colorResource(AppResources.color.gray45)
            )
        }
    }
}

/**
 * Shows the description in secondary text colour, 24dp below the content above it.
 */
@Composable
internal fun magazineDescription(magazineDescription: String) {
    Text(
        text = magazineDescription,
        modifier = Modifier.padding(top = 24.dp),
        color = colorResource(id = UiR.color.text_secondary),
        style = AppTypography.Body.paragraph,
    )
}

/**
 * Header strip with the cover on the left and, beside it, the uppercased title on one line and a
 * contributor summary of at most three lines.
 */
@Composable
internal fun magazineHeader(
    magazineTitle: String,
    ownerSection: Author?,
    showCoverImage: Boolean,
    magazineContributors: List<Commentary>,
    userSection: Commentary?,
    coverImage: String?
) {
    // showCoverImage is passed as the belongsToLegacy argument of contributorsSummary, so it
    // decides where the "(you)" marker goes.
    val contributors: String? = contributorsSummary(
        ownerSection,
        showCoverImage,
        magazineContributors,
        userSection
    )
    Row(
        modifier = Modifier
            .background(
                colorResource(
                    AppResources.color.magazine_info_header_background
                )
            )
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        magazineCoverImage(magazineTitle, coverImage)
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) keeps the text column inside the space between the cover and the trailing
        // 16dp spacer, so the ellipsis limits apply.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f)
        ) {
            Text(
                text = magazineTitle.uppercase(),
                color = colorResource(AppResources.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.Title.header,
            )
            Text(
                text = contributors ?: "",
                color = colorResource(AppResources.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = AppTypography.Subtitle.summary,
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Contributors Summary text is built the following way:
 * user's commentary text + "(you)", if present and not belongsToLegacy
 * Owner display name + "(you)", if belongsToLegacy
 * contributors' commentary texts
 * Duplicates are removed before the names are joined.
 */
@Composable
fun contributorsSummary(
    ownerSection: Author?,
    belongsToLegacy: Boolean,
    magazineContributors: List<Commentary>,
    userSection: Commentary?
): String? {
    // The marker is built once and is used either after the user's own text or after the owner
    // name, depending on belongsToLegacy.
    val userAppendName =
        "(${stringResource(AppResources.string.magazine_info_contributors_you_append)})"
    // A null userSection or a null text both leave currentUserName null, so no marked user entry
    // can be added.
    val currentUserName = if (userSection?.text != null) {
        "${userSection.text} $userAppendName"
    } else {
        null
    }
    val builtNames: MutableList<String> = mutableListOf()
    if (currentUserName != null && !belongsToLegacy) {
        builtNames.add(currentUserName)
    }
    // For example, with user text "Ann", owner "Bob", belongsToLegacy false and contributor texts
    // "Cat" and "Bob", the list so far is "Ann (you)", "Bob". With belongsToLegacy true, only "Bob
    // (you)" is here instead.
    if (ownerSection?.authorDisplayName != null) {
        builtNames.add(
            (if (belongsToLegacy) {
                ownerSection.authorDisplayName + " $userAppendName"
            } else {
                ownerSection.authorDisplayName
            })!!
        )
    }
    // Appends userSection after the contributors. Unless belongsToLegacy, the user is already
    // listed with the "(you)" marker, so their own entry is left out. mapNotNull drops a null
    // userSection and any commentary whose text is null.
    builtNames.addAll(
        magazineContributors.plus(userSection).filter { belongsToLegacy || it !== userSection }.mapNotNull { it?.text }
    )
    // distinct keeps the first copy of each name, so in the example the contributor's "Bob" is
    // dropped and the result is "Ann (you)", "Bob", "Cat". Names differing only by the marker,
    // such as "Ann (you)" and "Ann", both stay.
    val builtNamesWithoutDuplicates = builtNames.distinct()

    // The list and the number 3 go to AuthorTextBuilder.build, and a null result becomes an empty
    // string, so this function never returns null.
    return AuthorTextBuilder.build(
        builtNamesWithoutDuplicates,
        3
    ) ?: ""
}

/**
 * Draws the rounded state pill. Owner is white text on blue with a blue border; Follow is gray
 * text on white; Unfollow and any other shown state are white text with a white border on a
 * transparent fill.
 */
@Composable
private fun actionButton(
    actionState: MagazineScreenStates.ActionState,
    onClick: () -> Unit
) {
    // States without a label here fall back to an empty title, giving an empty pill for any shown
    // state not listed.
    val title = when (actionState) {
        MagazineScreenStates.ActionState.Owner -> stringResource(AppResources.string.magazine_info_owner)
        MagazineScreenStates.ActionState.Follow -> stringResource(AppResources.string.social_button_follow)
        MagazineScreenStates.ActionState.Unfollow -> stringResource(AppResources.string.unfollow_button)
        else -> ""
    }
    val textColor = when (actionState) {
        MagazineScreenStates.ActionState.Follow -> colorResource(AppResources.color.gray)
        else -> colorResource(AppResources.color.white)
    }
    val backgroundColor = when (actionState) {
        MagazineScreenStates.ActionState.Owner -> colorResource(AppResources.color.magazine_info_owner_blue)
        MagazineScreenStates.ActionState.Follow -> colorResource(AppResources.color.white)
        else -> Color.Transparent
    }
    val borderColor = when (actionState) {
        MagazineScreenStates.ActionState.Owner -> colorResource(AppResources.color.magazine_info_owner_blue)
        else -> colorResource(AppResources.color.white)
    }
    val border = BorderStroke(1.dp, borderColor)
    // The pill is hidden only for the None state; any other state is shown, with the fade handled
    // by AnimatedVisibility.
    AnimatedVisibility(
        visible = actionState != MagazineScreenStates.ActionState.None,
    ) {
        // Clicks are on only for Follow and Unfollow, so the Owner badge is shown but cannot be
        // tapped.
        Box(
            modifier = Modifier
                .clickable(
                    enabled =
                    actionState == MagazineScreenStates.ActionState.Follow ||
                        actionState == MagazineScreenStates.ActionState.Unfollow,
                    role = Role.Button,
                    onClick = onClick
                )
                .background(backgroundColor, RoundedCornerShape(8.dp))
                .border(border, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title.uppercase(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = textColor,
                style = TextStyle(
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    fontFamily = AppTypography.fontFamily,
                    textAlign = TextAlign.Center,
                ),
            )
        }
    }
}

/**
 * Draws a 56 by 69dp cover with 8dp rounded corners; the image is cropped to fill the box.
 */
@Composable
private fun magazineCoverImage(magazineTitle: String, coverImage: String?) {
    val shape = RoundedCornerShape(8.dp)
    val coverWidth = 56.dp
    val coverHeight = 69.dp
    // A null or empty address skips the image load and draws the placeholder instead, so the
    // header keeps the same size either way.
    if (!coverImage.isNullOrEmpty()) {
        AsyncImage(
            model = coverImage,
            contentDescription = magazineTitle,
            modifier = Modifier
                .width(coverWidth)
                .height(coverHeight)
                .clip(shape),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    } else {
        // Placeholder cover with the small logo
        Box(
            modifier = Modifier
                .width(coverWidth)
                .height(coverHeight)
                .border(
                    BorderStroke(2.dp, colorResource(AppResources.color.translucent_black_12)),
                    shape
                )
                .background(colorResource(UiR.color.surface_primary_reverse), shape)
                .clip(shape),
            contentAlignment = Alignment.Center
        ) {
            // align(BottomStart) overrides the box's centre alignment, so the logo sits 10dp in
            // from the bottom-left corner.
            Icon(
                painter = painterResource(AppResources.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * Notifications block with a heading, a toggle row for content updates, a divider and an
 * explanation text.
 */
@Composable
internal fun notificationsSection(
    followsMagazine: Boolean,
    onCheckChanged: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(AppResources.string.magazine_info_notifications).uppercase(),
            color = colorResource(id = UiR.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            ),
        )
        Spacer(modifier = Modifier.height(22.dp))
        // Tapping anywhere on the row sends the opposite of followsMagazine to the callback,
        // matching what the switch itself would report.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onCheckChanged(!followsMagazine) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.Notifications,
                contentDescription = stringResource(AppResources.string.magazine_info_content_updates),
                modifier = Modifier.size(14.dp),
                tint = colorResource(id = UiR.color.icon_primary)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(AppResources.string.magazine_info_content_updates),
                modifier = Modifier
                    .wrapContentHeight()
                    .weight(1f),
                color = colorResource(id = UiR.color.text_primary),
                style = AppTypography.Body.label,
            )
            // The switch is controlled: it shows only followsMagazine, so it flips only after the
            // caller passes the new value back in.
            Switch(
                checked = followsMagazine,
                onCheckedChange = onCheckChanged,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(AppResources.color.brand_red),
                    uncheckedThumbColor = colorResource(UiR.color.divider_tertiary)
                )
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The divider is framed by 16dp spacers above and below, which set the gap between the
        // toggle row and the explanation text.
        Divider(color = colorResource(AppResources.color.gray45))
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(AppResources.string.magazine_info_turn_on_updates_explanation),
            color = colorResource(id = UiR.color.text_tertiary),
            style = AppTypography.Body.footnote,
        )
    }
}
