package avatars

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import avatar.UserAvatar

/**
 * A round avatar ([UserAvatar]) with a thin [borderColor] ring, when given, over [backgroundColor]
 * (the avatar's own colour when not given); tapping it calls [onClick], when given.
 */
@Composable
fun Avatar(
    size: Dp,
    name: String,
    imageUrl: String?,
    onClick: (() -> Unit)? = null,
    borderColor: Color? = null,
    backgroundColor: Color? = null,
) {
    var modifier: Modifier = Modifier
    if (borderColor != null) {
        modifier = modifier.border(1.dp, borderColor, CircleShape)
    }
    if (onClick != null) {
        modifier = modifier.clickable(onClick = onClick)
    }
    if (backgroundColor != null) {
        UserAvatar(size, name, imageUrl, modifier, backgroundColor)
    } else {
        UserAvatar(size, name, imageUrl, modifier)
    }
}
