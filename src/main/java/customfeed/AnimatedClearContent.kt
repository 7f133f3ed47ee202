/*
 * Composable content for an animated-visibility scope that shows a clear icon button tinted with
 * the primary text colour; tapping the button calls the supplied onClearClicked callback.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.ui.buttons.imageButton
import com.flipboard.ui.core.R

private class AnimatedClearContent(private val onClearClicked: () -> Unit) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        imageButton(
            imageVector = Icons.Filled.Clear,
            tint = colorResource(R.color.text_primary),
            onClick = { onClearClicked() }
        )
    }
}
