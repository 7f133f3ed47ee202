/*
 * Draws each kind of feed source as a tappable chip and picks the chip that fits the source's
 * type. FeedItem reads the source's type and passes its fields to one of five chip composables. It
 * also wraps the caller's callback so that each tap reports the source together with a Boolean.
 * Every chip keeps its own remembered selection flag, starting from selected && highlighted. A tap
 * flips the flag only while selected is true, and then reports it. Plain and unknown sources
 * render nothing.
 */
package customfeed

import ads.toFormattedTopicTitle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import avatar.IconAvatar
import avatar.UserAvatar
import coil.compose.AsyncImage
import flipboard.core.R
import modifiers.chipModifier
import typography.AppTextStyles

/**
 * Topic chip. The fill color and the text color both follow the local selection flag: brand red
 * with white text when set, secondary surface with secondary text otherwise.
 */
@Composable
fun TopicChip(
    topicName: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    highlighted: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // remember has no keys, so selected && highlighted is read only on the first composition.
    // Later changes to either argument do not reset the flag; only taps change it. Example:
    // selected = true and highlighted = false start it as false.
    val isSelected = remember { mutableStateOf(selected && highlighted) }
    // Taps come through the clickable modifier with a bounded ripple rather than through a Surface
    // onClick, and it keeps its own interaction source.
    Surface(
        modifier = modifier
            .chipModifier()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true)
            ) {
                // Only a chip whose selected argument is true can toggle. With selected = false
                // the flag starts false and stays false, so every tap reports false. The check
                // reads the argument at the time of the tap, not the value from the first
                // composition.
                if (selected) {
                    isSelected.value = !isSelected.value
                }
                // The callback runs after the toggle, so it gets the new state. Example: selected
                // = true, flag false, tap gives true, a second tap gives false.
                onClick.invoke(isSelected.value)
            },
        color = colorResource(
            id = if (isSelected.value) {
                // R here is the module's own resource class; the other colors come from the fully
                // qualified UI core resources.
                R.color.brand_red
            } else com.flipboard.ui.core.R.color.surface_secondary
        ),
        elevation = 4.dp
    ) {
        // textColor is worked out once and passed both to the title formatter and to Text, so the
        // formatted title and the plain color match.
        val textColor = if (isSelected.value) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary)
        Text(
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 12.dp),
            text = topicName.toFormattedTopicTitle(textColor),
            color = textColor,
            maxLines = 1,
            style = AppTextStyles.Title.small
        )
    }
}

/**
 * Domain chip: a small domain icon followed by the domain in upper case, on an 8dp rounded
 * surface. The opt-in covers the experimental Material APIs used here, the clickable Surface and
 * the touch-target local.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DomainChip(
    domain: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    highlighted: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // Same one-time seeding as the other chips: keyless remember, so only taps change the flag
    // after the first composition.
    val isSelected = remember { mutableStateOf(selected && highlighted) }
    // No minimum touch target padding around the chip
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // Here the clickable Surface overload handles taps, so the ripple and the click area
        // follow the 8dp rounded shape.
        Surface(
            modifier = modifier
                .chipModifier(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(id = if (isSelected.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
            onClick = {
                if (selected) {
                    // Toggles only when selected is true, as in TopicChip; the callback below
                    // always runs and reports the current flag.
                    isSelected.value = !isSelected.value
                }
                onClick.invoke(isSelected.value)
            },
            elevation = 4.dp
        ) {
            // Inner padding is 12dp horizontal and 8dp vertical, and the icon and text are
            // centered vertically.
            Row(modifier = Modifier.padding(12.dp, 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The icon keeps the primary text tint whatever the selection, and has no content
                // description, so it is decorative.
                Icon(
                    painter = painterResource(id = R.drawable.ic_filter_source_domain),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
                )
                // uppercase() in Kotlin uses the root locale, so the result does not depend on the
                // device language.
                Text(
                    modifier = Modifier.padding(start = 4.dp),
                    text = domain.uppercase(),
                    color = if (isSelected.value) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary),
                    maxLines = 1,
                    style = AppTextStyles.Title.small
                )
            }
        }
    }
}

/**
 * Magazine chip: a cover image 96dp high with the title, author and metrics laid over it. Unlike
 * the other chips, it shows selection with a fading check icon instead of a red fill.
 */
@Composable
fun MagazineChip(
    magazineTitle: String,
    author: String?,
    metricsDisplay: String?,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    highlighted: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // Seeded once from selected && highlighted; the check icon below follows this flag.
    val isSelected = remember { mutableStateOf(selected && highlighted) }
    // The Surface has no color argument, so selection does not change the background here.
    Surface(
        modifier = modifier
            .height(96.dp)
            .chipModifier()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true)
            ) {
                // The same toggle rule as the other chips: only when selected is true, and before
                // the callback is called.
                if (selected) {
                    isSelected.value = !isSelected.value
                }
                onClick.invoke(isSelected.value)
            },
        elevation = 4.dp
    ) {
        // Box stacks its children in order: first the image or fallback, then the darkened text
        // column, then the check icon on top.
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // A null, empty or blank URL skips loading and shows a flat light gray box instead.
            if (!imageUrl.isNullOrBlank()) {
                // While the image loads, and if it fails, the secondary surface color fills the
                // area. Crop fills the 96dp height and trims the overflow.
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize(),
                    placeholder = ColorPainter(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                    error = ColorPainter(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.gray_light))
                )
            }
            // Darkened overlay keeps the white text readable on top of the cover image
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.image_foreground_darkening_gray_40))
                    .padding(12.dp, 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title may take two lines before it is cut off with an ellipsis.
                Text(
                    text = magazineTitle.uppercase(),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTextStyles.Title.medium
                )
                // The author line is left out entirely when author is null. An empty string still
                // adds an empty Text.
                author?.let {
                    Text(
                        text = it,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = AppTextStyles.Body.small
                    )
                }
                // Metrics take at most one line and are left out when null.
                metricsDisplay?.let {
                    Text(
                        text = it,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTextStyles.Body.small
                    )
                }
            }
            // The check is anchored to the bottom end corner. It fades in and out over 250 ms each
            // time the flag changes.
            AnimatedVisibility(
                visible = isSelected.value,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                enter = fadeIn(animationSpec = tween(250)),
                exit = fadeOut(animationSpec = tween(250))
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Profile chip: a 36dp pill-shaped surface holding a 38dp avatar, the profile name and optional
 * metrics.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileChip(
    profileName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    metricsDisplay: String? = null,
    selected: Boolean = false,
    highlighted: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // Seeded once from selected && highlighted; after that, only taps change it.
    val isSelected = remember { mutableStateOf(selected && highlighted) }
    // No minimum touch target padding around the chip
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The large corner radius rounds the chip's ends around the avatar.
        Surface(
            modifier = modifier
                .chipModifier(),
            shape = RoundedCornerShape(36.dp),
            color = colorResource(id = if (isSelected.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
            elevation = 4.dp,
            onClick = {
                if (selected) {
                    // Toggles only when selected is true; the callback then reports the current
                    // flag.
                    isSelected.value = !isSelected.value
                }
                onClick.invoke(isSelected.value)
            }
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar gets the name and the possibly null image URL; what it shows when the
                // URL is missing is up to UserAvatar.
                UserAvatar(38.dp, profileName, imageUrl)
                // The end padding of 16dp keeps the text off the rounded right edge.
                Column(
                    modifier = Modifier.padding(start = 4.dp, end = 16.dp)
                ) {
                    // The name uses primary text color when not selected and white when selected.
                    Text(
                        text = profileName,
                        color = if (isSelected.value) Color.White else colorResource(
                            id = com.flipboard.ui.core.R.color.text_primary
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTextStyles.Title.medium
                    )
                    // When metrics are null, only the name line is shown.
                    metricsDisplay?.let { metrics ->
                        Text(
                            text = metrics,
                            color = if (isSelected.value) Color.White else colorResource(
                                id = com.flipboard.ui.core.R.color.text_secondary
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTextStyles.Body.small
                        )
                    }
                }
            }
        }
    }
}

/**
 * RSS feed chip: a small feed icon avatar next to the title and subtitle. fillMaxWidth comes
 * before chipModifier, so this chip stretches across the whole width given to it.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FeedChip(
    feedTitle: String,
    imageUrl: String?,
    feedSubtitle: String?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    highlighted: Boolean = false,
    onClick: (Boolean) -> Unit
) {
    // Seeded once from selected && highlighted, as in the other chips.
    val isSelected = remember { mutableStateOf(selected && highlighted) }
    // No minimum touch target padding around the chip
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The Surface onClick and the avatar onClick below both report the flag, but only this
        // handler can toggle it.
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .chipModifier(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(id = if (isSelected.value) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary),
            elevation = 4.dp,
            onClick = {
                if (selected) {
                    // Toggles only when selected is true.
                    isSelected.value = !isSelected.value
                }
                onClick.invoke(isSelected.value)
            }
        ) {
            // The 8dp padding surrounds both the avatar and the text column.
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar is 24dp, with a white feed icon on an orange background as fallback
                // styling; the image URL may be null.
                IconAvatar(
                    24.dp,
                    imageUrl,
                    iconRes = R.drawable.ic_rss_feed,
                    iconTint = Color.White,
                    backgroundColor = colorResource(id = R.color.rss_orange),
                    textColor = Color.White,
                    // Reports the current state without toggling it
                    onClick = { onClick.invoke(isSelected.value) }
                )
                // Padding is 8dp start and 16dp end, with no vertical padding.
                Column(
                    modifier = Modifier.padding(8.dp, 0.dp, 16.dp, 0.dp)
                ) {
                    // The title is cut to one line with an ellipsis.
                    Text(
                        text = feedTitle,
                        color = if (isSelected.value) Color.White else colorResource(
                            id = com.flipboard.ui.core.R.color.text_primary
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTextStyles.Title.medium
                    )
                    // The subtitle is left out when null. FeedItem fills it from the source's
                    // metrics.
                    feedSubtitle?.let {
                        Text(
                            text = it,
                            color = if (isSelected.value) Color.White else colorResource(
                                id = com.flipboard.ui.core.R.color.text_secondary
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTextStyles.Body.small
                        )
                    }
                }
            }
        }
    }
}

/**
 * T must be a FeedSource, so onSourceClick gets back the same concrete type it was called on. The
 * selected parameter hides the receiver's own selected property, so the code writes the receiver's
 * one as this.selected.
 */
@Composable
fun <T : FeedSource> T.FeedItem(
    modifier: Modifier,
    selected: Boolean,
    onSourceClick: (T, Boolean) -> Unit
) {
    // Binds the receiver to the callback, so each chip only reports a Boolean and the caller gets
    // the source as well.
    val onClick: (Boolean) -> Unit = { isSelected ->
        onSourceClick(this, isSelected)
    }
    // The caller's selected becomes the chip's selected, which allows toggling. The source's own
    // selected becomes highlighted. The flag starts true only when both are true.
    when (sourceType) {
        // A domain chip uses only the title; image, author and metrics are ignored.
        FeedSourceType.Domain -> DomainChip(
            domain = title,
            modifier = modifier,
            selected = selected,
            highlighted = this.selected,
            onClick = onClick)
        // The magazine chip is the only one that receives author.
        FeedSourceType.Magazine -> MagazineChip(
            magazineTitle = title,
            author = author,
            metricsDisplay = metricsDisplay,
            imageUrl = imageUrl,
            modifier = modifier,
            selected = selected,
            highlighted = this.selected,
            onClick = onClick)
        // A profile chip uses the title as the name and passes on the image URL and metrics.
        FeedSourceType.Profile -> ProfileChip(
            profileName = title,
            imageUrl = imageUrl,
            metricsDisplay = metricsDisplay,
            modifier = modifier,
            selected = selected,
            highlighted = this.selected,
            onClick = onClick)
        // For RSS feeds, metricsDisplay is shown as the subtitle line.
        FeedSourceType.RssFeed -> FeedChip(
            feedTitle = title,
            imageUrl = imageUrl,
            feedSubtitle = metricsDisplay,
            modifier = modifier,
            selected = selected,
            highlighted = this.selected,
            onClick = onClick)
        // A topic chip uses only the title.
        FeedSourceType.Topic -> TopicChip(
            topicName = title,
            modifier = modifier,
            selected = selected,
            highlighted = this.selected,
            onClick = onClick)
        // Plain sources and unknown types have no chip.
        FeedSourceType.Source,
        FeedSourceType.Unknown -> {}
    }
}
