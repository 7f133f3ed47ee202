/*
 * Stateless Compose buttons that wrap Material's Button, OutlinedButton, TextButton or IconButton,
 * or draw their own clickable Box, and pass the caller's onClick and modifier straight through.
 * The caller owns all state, such as enabled or loading, and each recomposition reflects it.
 * Default colours come from AppButtonDefaults colour sets or colour resources. Where enabled is a
 * parameter, it picks the colours or dims the tint, and it turns off clicks on the Material or
 * clickable targets.
 */
package app.ui.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import typography.AppTextStyles
import com.flipboard.ui.core.R

/**
 * Pill-shaped, full-width button with no enabled parameter, so the Material Button uses its own
 * default.
 */
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.text_black),
    textStyle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    ),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.white),
        contentColor = colorResource(R.color.text_black)
    )
) {
    // fillMaxWidth is chained after the caller's modifier, so the button fills whatever width the
    // caller's modifiers leave. RoundedCornerShape(50) means 50 percent corners, which makes fully
    // round ends at any height.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = colors,
        shape = RoundedCornerShape(50)
    ) {
        // The explicit color overrides the content colour from colors, so changing colors alone
        // does not recolour the label.
        Text(
            text = text,
            color = color,
            style = textStyle
        )
    }
}

/**
 * Unlike PrimaryButton, the label has no colour of its own, so it follows the content colour that
 * colors gives for the current enabled state.
 */
@Composable
fun PrimaryButtonWithShape(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = AppButtonDefaults.primaryColors(),
    shape: Shape = MaterialTheme.shapes.small
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors
    ) {
        Text(
            text = text,
        )
    }
}

/**
 * Drawn on a Box instead of a Material Button, so it has none of Button's minimum size or
 * elevation. Its look comes only from colors, contentPadding and a fixed 4.dp rounded clip.
 */
@Composable
fun SecondaryButton(
    text: String,
    textStyle: TextStyle = AppTextStyles.Button.regular,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    inlineLoader: Boolean = false,
    enabled: Boolean = true,
    iconSize: Dp = 12.dp,
    colors: ButtonColors = AppButtonDefaults.primaryColors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
) {
    // Resolved once from colors for the current enabled state and shared by the label and the
    // spinner, so both dim together when disabled.
    val contentColor = colors.contentColor(enabled).value
    // The clip comes before background and clickable, so both the fill and the click ripple follow
    // the rounded corners. The padding comes last, so the whole padded area is coloured and
    // clickable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colors.backgroundColor(enabled).value)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center
    ) {
        // With inlineLoader, the spinner sits beside the label. Otherwise it is drawn on top of
        // the hidden label.
        if (inlineLoader) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The leading slot holds the loader or an equally sized spacer; the trailing spacer keeps the label centred.
                if (loading) {
                    // The spinner is iconSize square with a 2.dp stroke, so with the 12.dp default
                    // it is a small ring in the text colour.
                    CircularProgressIndicator(
                        modifier = Modifier.size(iconSize),
                        color = contentColor,
                        strokeWidth = 2.dp
                    )
                } else {
                    Spacer(modifier = Modifier.size(iconSize))
                }
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = contentColor,
                    style = textStyle
                )
                // The content width is the label plus 12.dp of label padding plus two iconSize
                // slots. With the 12.dp default that adds 36.dp, and the width is the same whether
                // loading or not.
                Spacer(modifier = Modifier.size(iconSize))
            }
        } else {
            // Loading does not stop clicks, because clickable depends only on enabled.
            Box(contentAlignment = Alignment.Center) {
                // While loading, the label stays in place but invisible so the button keeps its size.
                Text(
                    text = text,
                    color = if (loading) Color.Transparent else contentColor,
                    style = textStyle
                )
                // The Box centres the spinner over the transparent label, so the spinner appears
                // in the middle of the button.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(iconSize),
                        color = contentColor,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }

}

/**
 * A thin wrapper whose label takes the content colour from the outlined colour set.
 */
@Composable
fun OutlinedTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = AppButtonDefaults.outlinedColors()
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        Text(text = text)
    }
}

/**
 * A borderless text button whose label takes its colours from AppButtonDefaults.textColors.
 */
@Composable
fun TextOnlyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = AppButtonDefaults.textColors()
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors
    ) {
        Text(text = text)
    }
}

/**
 * icon is a drawable resource id loaded with painterResource, and text serves only as the
 * accessibility description.
 */
@Composable
fun ResourceIconButton(
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: String = "",
    tint: Color = colorResource(R.color.brand_red),
    alpha: Float = 1f
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled
    ) {
        // copy replaces the tint's alpha instead of multiplying it. An alpha of 0.5f gives half
        // opacity whether the button is enabled or not.
        Icon(
            painter = painterResource(icon),
            contentDescription = text,
            modifier = iconModifier,
            tint = tint.copy(alpha = alpha)
        )
    }
}

/**
 * A square button of buttonSize with a rounded background, marked with Role.Button so
 * accessibility services report it as a button.
 */
@Composable
fun IconTextButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = colorResource(R.color.surface_primary),
    buttonSize: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    text: String = "",
    tint: Color = colorResource(R.color.brand_red)
) {
    // When disabled, the tint keeps its hue and takes ContentAlpha.disabled as its alpha, so it
    // shows the standard Material disabled dimming.
    val iconTint = if (enabled) tint else tint.copy(alpha = ContentAlpha.disabled)
    Box(
        modifier = modifier
            .size(buttonSize)
            .background(backgroundColor, RoundedCornerShape(cornerRadius))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon is sized on its own, so with the defaults a 24.dp icon sits centred in a 48.dp
        // square.
        Icon(
            imageVector = imageVector,
            contentDescription = text,
            modifier = Modifier.size(iconSize),
            tint = iconTint,
            )
    }
}

/**
 * Same dimming rule as IconTextButton, but sizing and touch target come from IconButton and
 * iconModifier, not from fixed dimensions.
 */
@Composable
fun ImageIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: String = "",
    tint: Color = colorResource(R.color.brand_red)
) {
    val iconTint = if (enabled) tint else tint.copy(alpha = ContentAlpha.disabled)
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = text,
            modifier = iconModifier,
            tint = iconTint
        )
    }
}

/**
 * Like IconTextButton but takes any Painter, and its background is optional.
 */
@Composable
fun PainterButton(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color? = null,
    buttonSize: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 6.dp,
    enabled: Boolean = true,
    text: String = "",
    tint: Color = colorResource(R.color.brand_red)
) {
    val iconTint = if (enabled) tint else tint.copy(alpha = ContentAlpha.disabled)
    // buttonSize is applied to the caller's modifier before any background, so the clickable area
    // is the same size with or without a colour.
    val sized = modifier.size(buttonSize)
    // A null color draws no background, leaving only the tinted icon inside the clickable square.
    Box(
        modifier = (if (color != null) sized.background(color, RoundedCornerShape(cornerRadius)) else sized)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painter,
            contentDescription = text,
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )
    }
}
