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

/** A round avatar ([UserAvatar]) with a thin [borderColor] ring; tapping it calls [onClick], when given. */
@Composable
fun Avatar(size: Dp, name: String, imageUrl: String?, onClick: (() -> Unit)?, borderColor: Color) {
    var modifier = Modifier.border(1.dp, borderColor, CircleShape)
    if (onClick != null) {
        modifier = modifier.clickable(onClick = onClick)
    }
    UserAvatar(size, name, imageUrl, modifier)
}
