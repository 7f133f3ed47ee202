/*
 * Holds a composable lambda that renders the confirmation dialog's prompt.
 */
package customfeed

import androidx.compose.runtime.Composable

object ConfirmDialogComposables {
    val composableLambda: @Composable () -> Unit = {
        ConfirmDialogContent.renderContent()
    }
}
