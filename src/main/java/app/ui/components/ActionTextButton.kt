package app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.ui.buttons.AppButtonDefaults
import com.flipboard.ui.core.R
import typography.AppTextStyles

/** How an [ActionTextButton] is drawn. */
enum class ButtonStyle {
    /** Filled brand red with a white label. */
    primary,

    /** Outlined, with a label in the primary text colour. */
    secondary,
}

/** A full-width button with a text label, for an action in a list (such as loading more). */
@Composable
fun ActionTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: ButtonStyle = ButtonStyle.primary,
) {
    val colors = when (style) {
        ButtonStyle.primary -> AppButtonDefaults.primaryColors()
        ButtonStyle.secondary -> AppButtonDefaults.outlinedColors()
    }
    val border = when (style) {
        ButtonStyle.primary -> null
        ButtonStyle.secondary -> BorderStroke(1.dp, colorResource(R.color.border_stroke))
    }
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        border = border,
        colors = colors,
    ) {
        Text(text = text, style = AppTextStyles.Button.regular)
    }
}
