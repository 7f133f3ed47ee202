package avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import coil.compose.AsyncImage

/**
 * A user's round avatar: their profile image, over a circle with the first letter of their name
 * (which is what shows while the image loads, or when there is none), over [backgroundColor].
 */
@Composable
fun UserAvatar(size: Dp, name: String, imageUrl: String?, modifier: Modifier = Modifier, backgroundColor: Color = Color(0xFF5C6BC0)) {
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = name.trim().take(1).uppercase(),
            // Dark on a light circle, white on a dark one.
            color = if (backgroundColor.luminance() > 0.5f) Color.DarkGray else Color.White,
            fontSize = TextUnit(size.value * 0.45f, TextUnitType.Sp),
        )
        if (!imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
        }
    }
}
