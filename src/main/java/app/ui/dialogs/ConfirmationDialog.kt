package app.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import app.dialog.ConfirmDialog

/**
 * An alert asking to confirm an action: [title] and [text] over a confirm button and, when
 * [dismissButtonText] is given, a dismiss button. Either button runs its action and then closes
 * the dialog through [onDismissRequest]; back presses and (unless [dismissOnClickOutside] is false)
 * taps outside close it without running either.
 */
@Composable
fun ConfirmationDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    onConfirmClicked: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    dismissButtonText: String? = null,
    onDismissClicked: (() -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    dismissOnClickOutside: Boolean = true,
) = ConfirmDialog(
    onDismissRequest = onDismissRequest,
    confirmButtonText = confirmButtonText,
    onConfirm = onConfirmClicked,
    modifier = modifier,
    dismissButtonText = dismissButtonText,
    onDismiss = onDismissClicked,
    title = title,
    text = text,
    properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside),
)
