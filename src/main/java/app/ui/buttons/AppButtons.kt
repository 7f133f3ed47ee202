package app.ui.buttons

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/** A Material icon button showing [icon] in [tint]. */
@Composable
fun iconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.text_primary),
) = ImageIconButton(
    imageVector = icon,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    text = contentDescription,
    tint = tint,
)

/** A Material icon button showing the drawable [iconRes] in [tint]. */
@Composable
fun iconButton(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.text_primary),
) = ResourceIconButton(
    icon = iconRes,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    text = contentDescription,
    tint = tint,
)

/** An icon button showing the drawable [icon] in [tint], dimmed while disabled. */
@Composable
fun imageButton(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.text_primary),
) = ResourceIconButton(
    icon = icon,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    text = contentDescription,
    tint = if (enabled) tint else tint.copy(alpha = 0.38f),
)

/** An icon button showing the vector [imageVector] in [tint]. */
@Composable
fun imageButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.text_primary),
) = ImageIconButton(
    imageVector = imageVector,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    text = contentDescription,
    tint = tint,
)

/** A borderless text button whose label is drawn in [textColor]. */
@Composable
fun textButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textColor: Color = colorResource(R.color.brand_red),
) = TextOnlyButton(
    text = text,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    colors = AppButtonDefaults.textColors(contentColor = textColor),
)

/**
 * The main action of a screen: a filled brand-red button that shows a spinner in place of its
 * label while [isLoading], and is grey and inert unless [isEnabled].
 */
@Composable
fun actionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    isEnabled: Boolean = true,
) = SecondaryButton(
    text = text,
    onClick = onClick,
    modifier = modifier,
    loading = isLoading,
    enabled = isEnabled && !isLoading,
    iconSize = 16.dp,
    colors = AppButtonDefaults.primaryColors(),
    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
)
