/*
 * Draws three Compose blocks for a commentary view: a context card for the item being discussed, a
 * caption card with tappable mentions, and a flip attribution row. The attribution row has an
 * avatar, a linked attribution line, a timestamp, an optional reply button and an overflow menu.
 * ShowFlipAttribution takes its background and text colors from the isNote and isPrimaryNote flags
 * on CommentAttribution. It gets its linked line from buildAttributionText, whose "link"
 * annotations are read back on tap and sent to onClickAuthor or onClickMagazine. Caption and
 * attribution text both pass through CommentaryMention.parse with the item's sectionLinks before
 * MentionText draws them.
 */
package app.commentary

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.buttons.ResourceIconButton
import coil.compose.AsyncImage
import coil.request.ImageRequest
import feed.FeedUserHeader
import model.CommentaryMention
import app.social.Mention
import app.mentions.MentionText
import typography.TextStyles
import time.TimeUtils
import com.flipboard.ui.core.R as UiR
import flipboard.core.R as AppResources

/**
 * Draws a reverse-colored card where every part is optional. A null imageUrl, title or attribution
 * drops both that view and the spacer tied to it, so no empty gap is left.
 */
@Composable
fun ShowContextItem(contextItem: CommentContext) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(id = UiR.color.surface_primary_reverse))
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.wrapContentHeight().fillMaxWidth()) {
            if (contextItem.imageUrl != null) {
                // Coil loads the image asynchronously with a crossfade and crops it into a 48dp
                // square with rounded corners.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(contextItem.imageUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )
                // This spacer sits inside the null check, so the text column starts flush left
                // when there is no image.
                Spacer(modifier = Modifier.width(8.dp))
            }
            Column(verticalArrangement = Arrangement.Center) {
                if (contextItem.title != null) {
                    Text(
                        text = contextItem.title,
                        color = colorResource(id = UiR.color.text_primary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.Heading.contextTitle
                    )
                    // The 4dp gap exists only when a title is shown, so an attribution line
                    // without a title has no stray top space.
                    Spacer(modifier = Modifier.height(4.dp))
                }
                if (contextItem.attribution != null) {
                    Text(
                        text = contextItem.attribution,
                        color = colorResource(id = UiR.color.text_secondary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.Body.secondary
                    )
                }
            }
        }
    }
}

/**
 * Draws a caption card whose text can hold tappable mentions, followed by an optional attribution
 * line.
 */
@Composable
fun ShowMentionItem(contextItem: CommentContext, isFlipAttribution: Boolean, onMentionSelected: (Mention) -> Unit) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(id = AppResources.color.note_surface_primary))
            .padding(16.dp)
    ) {
        if (contextItem.captionText != null) {
            // The caption and its sectionLinks are parsed into a mention string, so taps on
            // mentions reach onMentionSelected. The isFlipAttribution parameter only decides
            // whether the five-line caption can expand.
            MentionText(
                mentionsString = CommentaryMention.parse(contextItem.captionText, contextItem.sectionLinks),
                onMentionSelected = onMentionSelected,
                textStyle = TextStyles.Heading.caption,
                color = colorResource(id = UiR.color.text_primary_reverse),
                maxLines = 5,
                clickable = true,
                expandable = isFlipAttribution
            )
        }
        if (contextItem.attribution != null) {
            // The attribution line is hidden when the item's own isFlipAttribution flag is set.
            // This check reads the flag on contextItem, not the function parameter of the same
            // name.
            if (!contextItem.isFlipAttribution) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = contextItem.attribution,
                    color = colorResource(id = AppResources.color.gray_medium_light),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyles.Body.secondary
                )
            }
        }
    }
}

/**
 * Lays out a flip attribution in two parts: optional mention text on top, then a row of avatar, a
 * text column that takes the spare width, an optional reply button and an overflow menu.
 */
@Composable
fun ShowFlipAttribution(
    flipAttribution: CommentAttribution,
    defaultHandle: String?,
    defaultAvatarColor: Int?,
    isFastFlip: Boolean,
    isFastReply: Boolean,
    replyDimmed: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (Mention) -> Unit
) {

    // Notes use the note surface colors, primary or secondary. Every other attribution uses the
    // standard secondary surface.
    val backgroundColor = if (flipAttribution.isNote) {
        if (flipAttribution.isPrimaryNote) {
            AppResources.color.note_surface_primary
        } else {
            AppResources.color.note_surface_secondary
        }
    } else {
        UiR.color.surface_secondary
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = backgroundColor))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Note backgrounds take the reverse text color. This one color also tints the attribution
        // line, the reply icon and the overflow menu.
        val textColor = colorResource(id = if (flipAttribution.isNote) UiR.color.text_primary_reverse else UiR.color.text_primary)
        
        if (flipAttribution.text != null) {
            // A primary note never shows its text here. Other attributions show it as expandable
            // mention text only when isFastFlip is true, with a 12dp gap below.
            if (!flipAttribution.isPrimaryNote) {
                MentionText(
                    mentionsString = CommentaryMention.parse(flipAttribution.text, flipAttribution.sectionLinks),
                    onMentionSelected = onMentionSelected,
                    textStyle = TextStyles.Body.secondary,
                    color = textColor,
                    maxLines = 5,
                    clickable = true,
                    expandable = isFastFlip
                )

                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null author name is passed as an empty string. defaultAvatarColor is used as a
            // resource id and loaded as a painter, and it stays null when none is given.
            FeedUserHeader(
                avatarSize = 40.dp,
                user = flipAttribution.authorDisplayName ?: "",
                imageUrl = flipAttribution.authorImageUrl,
                handle = defaultHandle,
                fallbackIconColor = defaultAvatarColor?.let { painterResource(id = defaultAvatarColor) },
                imageBorderColor = colorResource(id = AppResources.color.white),
                imageBackgroundColor = colorResource(id = UiR.color.border_stroke),
                onClick = onClickAuthor
            )

            Spacer(Modifier.width(8.dp))
            // weight(1f) gives this column all the leftover width, which keeps the reply and
            // overflow buttons pinned to the end of the row.
            Column(Modifier.weight(1f)) {

                // The span color muted for notes applies only to the text between the author and
                // magazine names. The rest takes textColor from the style.
                val annotatedString = buildAttributionText(
                    flipAttribution,
                    LocalContext.current,
                    colorResource(id = if (flipAttribution.isNote) AppResources.color.gray_medium_light else UiR.color.text_tertiary)
                )

                // A null result means there is no author name, so the whole linked line is left
                // out.
                if (annotatedString != null) {
                    ClickableText(
                        text = annotatedString,
                        style = TextStyles.Label.attribution.copy(color = textColor),
                        onClick = { offset ->
                            annotatedString.getStringAnnotations("link", offset, offset).firstOrNull()?.let {
                                when (it.item) {
                                    "author" -> onClickAuthor()
                                    "magazine" -> onClickMagazine()
                                }
                            }
                        }
                    )
                }
                // With no dateCreated there is no timestamp, and the Text below is skipped.
                val timestamp = flipAttribution.dateCreated?.let { 
                    TimeUtils.formatTimestamp(it, LocalContext.current, false)
                }

                if (timestamp != null) {
                    Text(
                        text = timestamp,
                        color = colorResource(
                            id = if (flipAttribution.isNote) {
                                // A primary note's timestamp uses the gray call-to-action color,
                                // and a secondary note's uses the lighter gray.
                                if (flipAttribution.isPrimaryNote) AppResources.color.cta_gray else AppResources.color.gray_medium_light
                            } else {
                                UiR.color.text_tertiary
                            }
                        ),
                        style = TextStyles.Body.timestamp
                    )
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            if (isFastReply) {
                // When replyDimmed is true only the alpha drops. onReplySelect stays attached, so
                // the button still responds to taps.
                ResourceIconButton(
                    icon = AppResources.drawable.ic_blnc_comment,
                    onClick = onReplySelect,
                    modifier = Modifier.size(32.dp),
                    tint = textColor,
                    alpha = if (replyDimmed) 0.38f else 1f
                )
            }

            // This spacer and the overflow menu are drawn whether or not the reply button is
            // shown.
            Spacer(modifier = Modifier.width(8.dp))
            OverflowMenu(Modifier.size(32.dp), textColor, null, overflowOptions)
        }
    }

}

/**
 * Returns null unless authorDisplayName has text. With a non-blank magazine title too, it formats
 * both names into one string; otherwise the author name alone becomes the link. A magazine title
 * with a blank author name also gives null.
 */
private fun buildAttributionText(
    contextItem: CommentAttribution,
    context: Context,
    spanColor: Color
) = if (!contextItem.magazineTitle.isNullOrBlank() && !contextItem.authorDisplayName.isNullOrBlank()) {
    // The isNullOrBlank checks in the condition smart-cast both names to non-null, so their
    // lengths are safe to read inside this block.
    val fullText = context.getString(
        AppResources.string.flipped_by_user_in_magazine_format,
        contextItem.authorDisplayName,
        contextItem.magazineTitle
    )

    // The author link always runs from 0 to the author name's length, so it matches the name only
    // if the formatted string starts with it.
    val annotated = buildAnnotatedString {
        append(fullText)

        // Add annotation for the author name
        addStringAnnotation(
            tag = "link",
            annotation = "author",
            start = 0,
            end = contextItem.authorDisplayName.length
        )

        // Say the author is "Author", the magazine is "Mag" and the text is "Author flipped into
        // Mag". Then lastIndexOf gives 20, the author link spans 0 to 6, the styled middle spans 6
        // to 20, and the magazine link spans 20 to 23.
        val startIndexOfUserName = fullText.lastIndexOf(contextItem.magazineTitle)

        addStyle(
            style = SpanStyle(color = spanColor),
            start = fullText.indexOf(contextItem.authorDisplayName) + contextItem.authorDisplayName.length,
            end = startIndexOfUserName
        )

        // The magazine link runs to the end of fullText, so any text the format adds after the
        // title is clickable too.
        addStringAnnotation(
            tag = "link",
            annotation = "magazine",
            start = startIndexOfUserName,
            end = fullText.length
        )

    }

    annotated
} else if (!contextItem.authorDisplayName.isNullOrBlank()) {
    buildAnnotatedString {
        append(contextItem.authorDisplayName)
        // Add annotation for the author name
        addStringAnnotation(
            tag = "link",
            annotation = "author",
            start = 0,
            end = contextItem.authorDisplayName.length
        )
    }
} else null
