/*
 * A Compose text field draws its text from a CommentaryMention model rather than from the field's
 * own value, and shows an optional error caption underneath. The field's value and edits pass
 * straight through to the caller. The visual transformation rebuilds the displayed text on every
 * pass: it splits the model into segments, then styles them with the given colors. Because offsets
 * are mapped one-to-one, the caller must keep the model's text equal in length to value.text, or
 * cursor and selection positions point at the wrong characters.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import model.CommentaryMention
import theme.AppTextFieldDefaults
import typography.TextStyles

@Composable
fun MentionTextField(
    modifier: Modifier = Modifier,
    mentionsString: CommentaryMention,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TextStyles.Body.regular,
    primaryColor: Color = colorResource(R.color.text_primary),
    errorColor: Color = colorResource(flipboard.core.R.color.brand_red),
    secondaryColor: Color = colorResource(R.color.text_primary),
    isError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The Column stacks the field above the error caption, and weight(1f) lets the field take the
    // height the caption leaves over.
    Column(modifier = modifier) {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                if (placeholder != null) {
                    // The placeholder slot is always passed, but it draws nothing when placeholder
                    // is null.
                    Text(text = placeholder, style = textStyle)
                }
            },
            visualTransformation = mentionVisualTransformation(
                mentionsString,
                textStyle,
                primaryColor,
                secondaryColor,
                errorColor
            ),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = AppTextFieldDefaults.colors(),
        )
        // The caption appears only when isError is set and errorText is non-null; isError alone
        // shows no caption.
        if (isError && errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(8.dp),
                color = colorResource(flipboard.core.R.color.brand_red),
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

/**
 * The transformation lambda ignores the text Compose hands it, so typed characters are shown only
 * once they have reached mentionsString.
 */
private fun mentionVisualTransformation(
    mentionsString: CommentaryMention,
    textStyle: TextStyle,
    primaryColor: Color,
    secondaryColor: Color,
    errorColor: Color
): VisualTransformation = VisualTransformation {
    // The component uses mentionsString as source-of-truth; the field's own text is not used here.
    val segments = mentionsString.toSegments()
    val styled = segments.applyStyles(
        textStyle,
        primaryColor,
        secondaryColor,
        errorColor
    )
    // Identity mapping treats each character of the styled string as matching the same index in
    // the raw text, with no mentions expanded or collapsed.
    TransformedText(styled, OffsetMapping.Identity)
}
