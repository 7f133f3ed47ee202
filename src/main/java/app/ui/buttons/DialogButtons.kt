/*
 * Draws a dialog's three kinds of choice as Material buttons that share the regular button text
 * style and centred labels. The filled Button uses the primary colours. The OutlinedButton adds a
 * 1 dp border to the outlined colours. The TextButton uses the text colours, with their brand-red
 * default replaced by the primary text colour. Each passes enabled straight to Material, which
 * then switches to the set's disabled colours.
 */
package app.ui.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import typography.AppTextStyles

/**
 * Shared by the filled and outlined buttons so their 4 dp corners match; the text button keeps
 * Material's own shape.
 */
private val DialogButtonShape = RoundedCornerShape(4.dp)

/** The dialog's confirming button: filled brand red with a white label. */
@Composable
fun DialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = DialogButtonShape,
        colors = AppButtonDefaults.primaryColors(),
    ) {
        Text(text = text, style = AppTextStyles.Button.regular, textAlign = TextAlign.Center)
    }
}

/** The dialog's other choice beside the primary one: outlined, label in the primary text colour. */
@Composable
fun DialogSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = DialogButtonShape,
        border = BorderStroke(1.dp, colorResource(R.color.border_stroke)),
        colors = AppButtonDefaults.outlinedColors(),
    ) {
        Text(text = text, style = AppTextStyles.Button.regular, textAlign = TextAlign.Center)
    }
}

/** The dialog's dismissing choice: a borderless button with a label in the primary text colour. */
@Composable
fun DialogTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = AppButtonDefaults.textColors(contentColor = colorResource(R.color.text_primary)),
    ) {
        Text(text = text, style = AppTextStyles.Button.regular, textAlign = TextAlign.Center)
    }
}
