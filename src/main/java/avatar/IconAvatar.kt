package avatar

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage

/**
 * A round avatar for a source that has no person behind it (an RSS feed): the drawable [iconRes]
 * in [iconTint] on a [backgroundColor] circle, covered by the image at [imageUrl] when there is
 * one. Tapping it calls [onClick], when given. [textColor] is the colour a lettered avatar would
 * write its initial in; the caller passes it, but an icon avatar writes no letter.
 */
@Composable
fun IconAvatar(
    size: Dp,
    imageUrl: String?,
    @DrawableRes iconRes: Int,
    iconTint: Color,
    backgroundColor: Color,
    textColor: Color,
    onClick: (() -> Unit)? = null,
) {
    var modifier = Modifier.size(size).clip(CircleShape).background(backgroundColor)
    if (onClick != null) {
        modifier = modifier.clickable(onClick = onClick)
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = iconTint,
            modifier = Modifier.padding(size / 6),
        )
        if (!imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
        }
    }
}
