/*
 * Draws a round user avatar inside a box of the same size, with an optional badge at the
 * bottom-end corner. Background, border and the optional click apply to the main avatar only, not
 * to the badge. The badge is half the avatar's size and clipped to a circle; a badge URL wins over
 * the placeholder picture, and with neither, no badge is drawn.
 */
package images

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import avatar.UserAvatar

/**
 * A round avatar loaded from [imageUrl] (initials of [name] until then), ringed by [borderColor],
 * with an optional small badge at its lower end: the [overlayImageUrl] avatar, else the
 * [overlayPlaceholder] picture. Tapping it calls [onClick], when given.
 */
@Composable
fun LazyImage(
    size: Dp,
    name: String,
    imageUrl: String?,
    overlayImageUrl: String? = null,
    overlayPlaceholder: Painter? = null,
    backgroundColor: Color = Color.Transparent,
    borderColor: Color = Color.Transparent,
    borderWidth: Dp = 0.dp,
    onClick: (() -> Unit)? = null,
) {
    // Both are drawn in CircleShape so they follow the avatar's round outline; the defaults, zero
    // width and transparent color, draw no ring.
    var avatarModifier = Modifier
        .background(backgroundColor, CircleShape)
        .border(borderWidth, borderColor, CircleShape)
    // Added only with a handler, so without one the avatar takes no taps and shows no press
    // ripple.
    if (onClick != null) {
        avatarModifier = avatarModifier.clickable(onClick = onClick)
    }
    Box(modifier = Modifier.size(size)) {
        UserAvatar(size, name, imageUrl, avatarModifier)
        // For a 40.dp avatar the badge is 20.dp; it sits over the avatar because it comes later in
        // the Box.
        val badgeModifier = Modifier
            .align(Alignment.BottomEnd)
            .size(size / 2)
            .clip(CircleShape)
        if (overlayImageUrl != null) {
            UserAvatar(size / 2, "", overlayImageUrl, badgeModifier)
        } else if (overlayPlaceholder != null) {
            // Decorative, so it has no content description.
            Image(painter = overlayPlaceholder, contentDescription = null, modifier = badgeModifier)
        }
    }
}
