/*
 * Renders a close icon button that runs the supplied clear-caption callback, sized at 36 dp and
 * centred vertically inside the row given at construction.
 */
package app.compose.flip

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import app.compose.components.IconActionButton

import com.flipboard.ui.core.R

internal class ClearCaptionContent(
    private val rowScope: RowScope,
    private val onClearCaptionClicked: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = with(rowScope) {
        IconActionButton(
            icon = Icons.Filled.Close,
            onClick = onClearCaptionClicked,
            modifier = Modifier.align(Alignment.CenterVertically).size(36.dp),
            tint = colorResource(id = R.color.text_primary)
        )
    }
}
