/*
 * Shows a Material alert dialog with a confirm button and an optional dismiss button. Both buttons
 * go through wrapper actions that run the caller's optional callback and then call
 * onDismissRequest, unless dismissOnConfirm or dismissOnDismiss is false. isDismissButtonHidden
 * chooses between two layouts: a full-width row of equally weighted buttons, or the AlertDialog's
 * own confirm and dismiss slots.
 */
package app.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.ui.buttons.DialogPrimaryButton
import app.ui.buttons.DialogSecondaryButton
import app.ui.buttons.DialogTextButton

/**
 * contentColor defaults to contentColorFor(containerColor), so passing only a theme color such as
 * surface or primary as containerColor also gives the matching text color.
 */
@Composable
fun ConfirmDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    onConfirm: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    dismissButtonText: String? = null,
    onDismiss: (() -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    isDismissButtonHidden: Boolean = false,
    containerColor: Color = MaterialTheme.colors.surface,
    contentColor: Color = contentColorFor(backgroundColor = containerColor),
    properties: DialogProperties = DialogProperties(),
    dismissOnConfirm: Boolean = true,
    dismissOnDismiss: Boolean = true,
) {
    // The callback runs before onDismissRequest, so it still sees the dialog open; with
    // dismissOnConfirm false the dialog stays shown and the caller has to close it.
    val onConfirmAction: () -> Unit = {
        onConfirm?.invoke()
        if (dismissOnConfirm) {
            onDismissRequest()
        }
    }

    val onDismissAction: () -> Unit = {
        onDismiss?.invoke()
        if (dismissOnDismiss) {
            onDismissRequest()
        }
    }

    // In both layouts, tapping outside or pressing back calls the caller's onDismissRequest
    // directly, skipping onDismiss and ignoring dismissOnDismiss.
    if (isDismissButtonHidden) {
        // Buttons share one row, each taking an equal part of the width
        AlertDialog(
            onDismissRequest = onDismissRequest,
            buttons = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a dismiss text, for example "Cancel" next to "OK", both Boxes have
                    // weight 1f and split equally the width left after the 8.dp spacer and the
                    // 16.dp of horizontal padding. Without it, the confirm button fills the row
                    // alone.
                    if (dismissButtonText != null) {
                        Box(modifier = Modifier.weight(1f)) {
                            DialogSecondaryButton(
                                text = dismissButtonText,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = onDismissAction,
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        DialogPrimaryButton(
                            text = confirmButtonText,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onConfirmAction
                        )
                    }
                }
            },
            modifier = modifier,
            title = title,
            text = text,
            backgroundColor = containerColor,
            contentColor = contentColor,
            properties = properties
        )
    } else {
        // Here AlertDialog places the buttons itself; the dismiss slot emits nothing when
        // dismissButtonText is null, so only the confirm button appears.
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = {
                DialogPrimaryButton(
                    text = confirmButtonText,
                    onClick = onConfirmAction
                )
            },
            modifier = modifier,
            dismissButton = {
                if (dismissButtonText != null) {
                    // This layout uses the text-style button, while the row layout uses
                    // DialogSecondaryButton.
                    DialogTextButton(
                        text = dismissButtonText,
                        onClick = onDismissAction
                    )
                }
            },
            title = title,
            text = text,
            backgroundColor = containerColor,
            contentColor = contentColor,
            properties = properties
        )
    }
}
