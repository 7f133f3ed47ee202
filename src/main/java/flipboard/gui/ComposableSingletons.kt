/*
 * Keeps three composable lambdas as single shared instances: a 16 dp vertical spacer for lazy list
 * items and two separate lambdas that render the same are_you_sure string resource.
 */
package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

// Composable lambdas shared by screens in this package.
object ComposableSingletons {

    /**
     * The LazyItemScope receiver means this can only be used where lazy list item content is
     * expected.
     */
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    val confirmDialogText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.are_you_sure))
    }

    /**
     * Renders exactly what confirmDialogText renders; editing one does not change the other.
     */
    val confirmDialogCopy: @Composable () -> Unit = {
        Text(text = stringResource(R.string.are_you_sure))
    }
}
