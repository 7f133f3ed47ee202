package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.ui.buttons.imageButton
import com.flipboard.ui.core.R

private class AnimatedClearContent(private val onClearClicked: () -> Unit) {
    /**
     * Extends AnimatedVisibilityScope, so it is rendered only inside AnimatedVisibility content
     * and enters and exits with it.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        imageButton(
            imageVector = I.b_2.a(G.a_2.b_2.a),
            tint = colorResource(R.color.text_primary),
            onClick = { onClearClicked() }
        )
    }
}
