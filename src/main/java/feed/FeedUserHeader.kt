package feed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import images.LazyImage

/**
 * The round author picture at the start of an attribution row: [imageUrl] on
 * [imageBackgroundColor], ringed by [imageBorderColor]; without a picture, the initial of [user]
 * (else of [handle]) with the [fallbackIconColor] badge. Tapping it calls [onClick].
 */
@Composable
fun FeedUserHeader(
    avatarSize: Dp,
    user: String,
    imageUrl: String?,
    handle: String?,
    fallbackIconColor: Painter?,
    imageBorderColor: Color,
    imageBackgroundColor: Color,
    onClick: () -> Unit,
) {
    LazyImage(
        size = avatarSize,
        name = user.ifBlank { handle ?: "" },
        imageUrl = imageUrl,
        overlayPlaceholder = if (imageUrl == null) fallbackIconColor else null,
        backgroundColor = imageBackgroundColor,
        borderColor = imageBorderColor,
        onClick = onClick,
    )
}
