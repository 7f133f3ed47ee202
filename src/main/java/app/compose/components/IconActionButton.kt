package app.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.buttons.IconTextButton
import com.flipboard.ui.core.R

/**
 * A square, tappable icon: [icon] drawn [size] large in [tint] in the middle of a 48dp target (or
 * the size [modifier] gives), over [backgroundColor], transparent by default. Dimmed while disabled.
 */
@Composable
fun IconActionButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = colorResource(R.color.text_primary),
    backgroundColor: Color = Color.Transparent,
    size: Dp = 24.dp,
    contentDescription: String = "",
) = IconTextButton(
    imageVector = icon,
    onClick = onClick,
    modifier = modifier,
    backgroundColor = backgroundColor,
    iconSize = size,
    enabled = enabled,
    text = contentDescription,
    tint = tint,
)
