/*
 * Draws the flip composer's content step as a stateless layout: everything it shows comes in as
 * parameters from the caller's ItemFlipViewModel state, and every tap goes back out through a
 * callback, so nothing here changes state itself. The column stacks a top bar, the avatar with the
 * caption field, a divider, and one lower area. The lower area is picked by showSuggestions and
 * the suggestion list: either the mention suggestions, or FlipContentPreview. FlipContentPreview
 * picks what to draw from uiState.status and uiState.item, and hands a UrlItem to ContentCard,
 * which picks the image, title and source by the item's subtype.
 */
package app.compose.flip

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import app.compose.components.IconActionButton
import app.mentions.MentionContent
import app.mentions.MentionTextField
import app.social.Mention
import app.ui.components.PillButton
import avatar.UserAvatar
import com.flipboard.ui.core.R as UiR
import flipboard.core.R
import images.MagazineCoverImage
import model.CommentaryMention
import theme.FlipTypography

/**
 * The content step of the flip composer: the top bar (back or close, and the flip button, or done
 * when the caption is written for the magazine list), the caption with @-mentions and, below it,
 * either the mention suggestions or what is being flipped with the ways to add it (a photo from the
 * gallery or camera, a page from the browser step).
 */
@Suppress("LongParameterList")
@Composable
fun FlipScreenContent(
    uiState: ItemFlipViewModel.UiState,
    targetServiceId: String,
    fromMagazineFlow: Boolean,
    isSubmitEnabled: Boolean,
    screenConfig: ItemFlipViewModel.ScreenConfig,
    showSuggestions: Boolean,
    userName: String,
    avatarUrl: String,
    mentionSuggestions: List<Mention>,
    showNavigation: Boolean,
    showDismiss: Boolean,
    placeholder: () -> String?,
    textFieldValue: TextFieldValue,
    mentionsString: CommentaryMention,
    onTextFieldValueChange: (TextFieldValue) -> Unit,
    onMentionSelected: (Mention) -> Unit,
    onDismissSuggestions: () -> Unit,
    onGalleryClicked: () -> Unit,
    onCameraClicked: () -> Unit,
    onAddFromLinkClicked: () -> Unit,
    onBackPressed: () -> Unit,
    onClearStatus: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Read once so the top bar's icon and title use the same theme colour.
    val textColor = colorResource(UiR.color.text_primary)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(UiR.color.surface_primary)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons call the same onBackPressed; only the picture differs. The arrow shows
            // only when navigation is shown and the composer was not opened from the magazine
            // flow, otherwise the close icon shows.
            IconActionButton(
                icon = if (showNavigation && !fromMagazineFlow) Icons.Filled.ArrowBack else Icons.Filled.Close,
                onClick = onBackPressed,
                tint = textColor,
            )
            // Only the target "flipboard" gets the flip title; any other service id, such as
            // "mastodon", gets the post label.
            Text(
                text = stringResource(if (targetServiceId == "flipboard") R.string.flip else R.string.post_button),
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                color = textColor,
                style = FlipTypography.Title.header,
            )
            // The label is checked in order: the magazine flow always wins with done, then
            // "flipboard" gives the flip label, and anything else gives post. In the magazine flow
            // the button stays enabled even when isSubmitEnabled is false. It shows its loading
            // state only while the status is Submitting.
            PillButton(
                text = stringResource(
                    if (fromMagazineFlow) R.string.done_button
                    else if (targetServiceId == "flipboard") R.string.flip_button
                    else R.string.post_button
                ),
                onClick = onSubmit,
                modifier = Modifier.padding(end = 16.dp),
                enabled = fromMagazineFlow || isSubmitEnabled,
                isLoading = uiState.status is ItemFlipViewModel.Status.Submitting,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ifEmpty turns an empty avatarUrl into null, so UserAvatar is given no URL rather
            // than an empty one.
            UserAvatar(40.dp, userName, avatarUrl.ifEmpty { null })
            Spacer(modifier = Modifier.width(8.dp))
            // The field is 160dp high, and 120dp while suggestions are shown, which gives the list
            // below 40dp more. It is disabled while a flip is Submitting, so the caption cannot
            // change during the request.
            MentionTextField(
                modifier = Modifier
                    .weight(1f)
                    .then(if (showSuggestions) Modifier.height(120.dp) else Modifier.height(160.dp)),
                mentionsString = mentionsString,
                value = textFieldValue,
                onValueChange = onTextFieldValueChange,
                maxLines = 8,
                placeholder = placeholder(),
                singleLine = false,
                enabled = uiState.status !is ItemFlipViewModel.Status.Submitting,
            )
        }
        Divider(color = colorResource(UiR.color.divider_tertiary), thickness = 1.dp)
        // The list needs both conditions. If showSuggestions is true but the list is empty, the
        // preview shows instead, and a tap on it calls onDismissSuggestions.
        if (showSuggestions && mentionSuggestions.isNotEmpty()) {
            // fillMaxSize fills all the height the column has left below the divider.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(UiR.color.surface_secondary)),
            ) {
                items(mentionSuggestions) { mention ->
                    MentionContent(modifier = Modifier, mention = mention, onMentionSelected = onMentionSelected)
                }
            }
        } else {
            // weight(1f) gives the box the remaining height. The clickable is enabled only while
            // showSuggestions is true, so at other times a tap on empty space does nothing.
            // clickable comes before padding, so the 16dp padding is part of the tap area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clickable(enabled = showSuggestions) { onDismissSuggestions() }
                    .padding(16.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The preview's own buttons sit inside the box's clickable and take their own
                // taps.
                FlipContentPreview(
                    uiState = uiState,
                    screenConfig = screenConfig,
                    showDismiss = showDismiss,
                    onGalleryClicked = onGalleryClicked,
                    onCameraClicked = onCameraClicked,
                    onAddFromLinkClicked = onAddFromLinkClicked,
                    onClearStatus = onClearStatus,
                )
            }
        }
    }
}

/** What is being flipped, the wait while it is read, what went wrong, or the ways to add something. */
@Composable
private fun FlipContentPreview(
    uiState: ItemFlipViewModel.UiState,
    screenConfig: ItemFlipViewModel.ScreenConfig,
    showDismiss: Boolean,
    onGalleryClicked: () -> Unit,
    onCameraClicked: () -> Unit,
    onAddFromLinkClicked: () -> Unit,
    onClearStatus: () -> Unit,
) {
    val textColor = colorResource(UiR.color.text_primary)
    val secondaryColor = colorResource(UiR.color.text_tertiary)
    // The preview is capped at 480dp on a tablet or in landscape, and at 360dp otherwise. widthIn
    // caps it and fillMaxWidth then fills up to the cap, so a phone in portrait gets a 360dp-wide
    // preview, or less on a narrower screen.
    val previewWidth = if (screenConfig.isTablet || screenConfig.isLandscape) 480.dp else 360.dp
    val status = uiState.status
    Column(
        modifier = Modifier.widthIn(max = previewWidth).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The error row is drawn above whatever the item branch below draws, so an error and the
        // content or add buttons can show together. Its close icon calls onClearStatus.
        if (status is ItemFlipViewModel.Status.Error) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.flip_error_generic),
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.brand_red),
                    style = FlipTypography.Body.secondary,
                )
                IconActionButton(icon = Icons.Filled.Close, onClick = onClearStatus, tint = textColor)
            }
        }
        // LoadingItem shows a spinner and any UrlItem shows its card. Anything else, neither
        // loading nor a UrlItem, shows the prompt and the three ways to add content.
        when (val item = uiState.item) {
            is FeedItem2.LoadingItem -> CircularProgressIndicator(modifier = Modifier.size(36.dp))
            is FeedItem2.UrlItem -> Box(modifier = Modifier.fillMaxWidth()) {
                ContentCard(item, textColor, secondaryColor)
                // The replace icon shows over the card's top end only when showDismiss is set and
                // no flip is Submitting. It calls onClearStatus, the same callback as the error
                // row's close icon.
                if (showDismiss && status !is ItemFlipViewModel.Status.Submitting) {
                    IconActionButton(
                        icon = Icons.Filled.Close,
                        onClick = onClearStatus,
                        modifier = Modifier.align(Alignment.TopEnd),
                        tint = textColor,
                        contentDescription = stringResource(R.string.flip_compose_replace_content),
                    )
                }
            }
            else -> {
                Text(
                    text = stringResource(R.string.flip_compose_add_content),
                    color = secondaryColor,
                    style = FlipTypography.Body.secondary,
                )
                // The three buttons stay in this order: gallery, camera, then link.
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    AddContentButton(Icons.Filled.Photo, stringResource(R.string.flip_compose_from_gallery), onGalleryClicked)
                    AddContentButton(Icons.Filled.PhotoCamera, stringResource(R.string.take_photo), onCameraClicked)
                    AddContentButton(Icons.Filled.Link, stringResource(R.string.flip_compose_from_link), onAddFromLinkClicked)
                }
            }
        }
    }
}

/**
 * One way to add content: an icon over its label, with the label also used as the icon's content
 * description. The column and the inner icon button both call the same onClick.
 */
@Composable
private fun AddContentButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconActionButton(icon = icon, onClick = onClick, size = 32.dp, contentDescription = label)
        Text(text = label, style = FlipTypography.Body.secondary, color = colorResource(UiR.color.text_primary))
    }
}

/** The page or photo as it will stand in the magazine: its image, title and where it is from. */
@Composable
private fun ContentCard(
    item: FeedItem2.UrlItem,
    textColor: androidx.compose.ui.graphics.Color,
    secondaryColor: androidx.compose.ui.graphics.Color,
) {
    // The same shape is used for the clip and for the background, so the tinted corners and the
    // clipped content line up.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colorResource(UiR.color.surface_tertiary), shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // This modifier is shared by every image branch below: full width, 180dp high, with 8dp
        // corners inside the card's 12dp ones.
        val imageModifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(8.dp))
        // A DrawableItem draws its local bitmap cropped to fill the frame. Article and flip items
        // draw an image only when they have one. A CaptionedItem draws its url as the image only
        // when isImage is true. Any other UrlItem draws no image.
        when (item) {
            is FeedItem2.DrawableItem -> Image(
                bitmap = item.drawable.toBitmap().asImageBitmap(),
                contentDescription = null,
                modifier = imageModifier,
                contentScale = ContentScale.Crop,
            )
            is FeedItem2.ArticleItem -> item.image?.let { MagazineCoverImage(it, item.title, imageModifier) }
            is FeedItem2.FlipItem -> item.itemThumbnail?.let { MagazineCoverImage(it, item.itemTitle, imageModifier) }
            is FeedItem2.CaptionedItem -> if (item.isImage) MagazineCoverImage(item.url, item.caption, imageModifier)
            else -> Unit
        }
        // Only these three subtypes have a title; any other item leaves it null, and the URL shows
        // in its place below.
        val title = when (item) {
            is FeedItem2.ArticleItem -> item.title
            is FeedItem2.FlipItem -> item.itemTitle
            is FeedItem2.CaptionedItem -> item.caption
            else -> null
        }
        // The publisher comes before the author. The item's attribution comes before the flip
        // attribution, so a flip whose itemAttributionName is null shows its flipAttributionName.
        val from = when (item) {
            is FeedItem2.ArticleItem -> item.publisherName ?: item.author
            is FeedItem2.FlipItem -> item.itemAttributionName ?: item.flipAttributionName
            is FeedItem2.CaptionedItem -> item.itemAttributionName ?: item.flipAttributionName
            else -> null
        }
        // The title is cut to three lines with an ellipsis. With no title, item.url is shown in
        // the same style.
        Text(
            text = title ?: item.url,
            color = textColor,
            style = FlipTypography.Title.item,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The source line is left out entirely when no name was found.
        from?.let {
            Text(text = it, color = secondaryColor, style = FlipTypography.Body.secondary, maxLines = 1)
        }
    }
}
