/*
 * Draws a pill-shaped button from a plain Box instead of a Material button, with its colours held
 * in PillButtonColors. The companion offers two preset colour sets. PillButton picks the enabled
 * or disabled pair from the set, adds a border only when the set has a border colour, and centres
 * the label and, while loading, a spinner in the Box.
 */
package app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import typography.AppTextStyles

/** The colours of a [PillButton]; a null border draws none. */
@Immutable
class PillButtonColors(
    val backgroundColor: Color,
    val contentColor: Color,
    val borderColor: Color?,
    val disabledBackgroundColor: Color,
    val disabledContentColor: Color,
) {
    /**
     * The presets read colour resources, so they can only be called from composable code, as
     * PillButton's default argument is.
     */
    companion object {
        /** Filled brand red with a white label: the step to take next. */
        @Composable
        fun primary(): PillButtonColors = PillButtonColors(
            backgroundColor = colorResource(R.color.brand_red),
            contentColor = colorResource(R.color.white),
            borderColor = null,
            disabledBackgroundColor = colorResource(R.color.button_disabled_background),
            disabledContentColor = colorResource(R.color.button_disabled_content),
        )

        /** Outlined, with a label in the primary text colour: a step already taken. */
        @Composable
        fun secondary(): PillButtonColors = PillButtonColors(
            backgroundColor = Color.Transparent,
            contentColor = colorResource(R.color.text_primary),
            borderColor = colorResource(R.color.border_stroke),
            disabledBackgroundColor = Color.Transparent,
            disabledContentColor = colorResource(R.color.text_dim),
        )
    }
}

/**
 * A small rounded button with a short label. While [isLoading] it shows a spinner in place of the
 * label (keeping its size) and takes no taps; unless [enabled] it is greyed out.
 */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: PillButtonColors = PillButtonColors.primary(),
    isLoading: Boolean = false,
) {
    // Corners of 50 percent make both ends full half-circles, whatever height the label gives the
    // button.
    val shape = RoundedCornerShape(50)
    // The colours follow enabled alone; loading keeps the normal colours and only blocks taps.
    val background = if (enabled) colors.backgroundColor else colors.disabledBackgroundColor
    val content = if (enabled) colors.contentColor else colors.disabledContentColor
    // The secondary set gets a 1 dp outline; the primary set's null border adds no border modifier
    // at all.
    val border = colors.borderColor?.let { BorderStroke(1.dp, it) }
    // Clipping comes before clickable so the press ripple stays inside the pill. Padding comes
    // after clickable so the padded area takes taps too. The minimum of 64 by 32 dp keeps a short
    // label tappable.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 64.dp, minHeight = 32.dp)
            .clip(shape)
            .background(background, shape)
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .clickable(enabled = enabled && !isLoading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the label is still laid out but drawn transparent, so the button keeps
        // its width instead of shrinking to the 16 dp spinner.
        Text(
            text = text,
            color = if (isLoading) Color.Transparent else content,
            style = AppTextStyles.Button.regular,
            maxLines = 1,
        )
        if (isLoading) {
            // Drawn centred over the hidden label, in the same colour the label would have.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = content,
                strokeWidth = 2.dp,
            )
        }
    }
}
