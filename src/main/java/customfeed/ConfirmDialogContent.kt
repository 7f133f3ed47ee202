/*
 * Renders the "are you sure" prompt as plain Text, with the string resolved from the app's
 * resources.
 */
package customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R as AppResources

object ConfirmDialogContent {
    @Composable
    fun renderContent() {
        Text(stringResource(AppResources.string.are_you_sure))
    }
}
