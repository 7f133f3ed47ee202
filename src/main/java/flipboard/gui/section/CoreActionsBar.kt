/*
 * Shows a row of core actions drawn by Compose inside an ordinary Android view, passing its state
 * fields and click callback to renderCoreActions under AppTheme.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import theme.AppTheme

class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {

    val coreActionStates by mutableStateOf(InteractionStates())

    /**
     * Both flags are Compose state, so setting either from view code recomposes Content.
     */
    var centerAllActions by mutableStateOf(false)
    var backgroundAlwaysDark by mutableStateOf(false)

    /**
     * This is a plain field, not state, so assigning it does not recompose on its own;
     * renderCoreActions gets the new callback only at the next recomposition.
     */
    var onCoreActionClick: ((InteractionType, Boolean, Boolean) -> Unit)? = null

    @Composable
    override fun Content() {
        AppTheme {
            renderCoreActions(
                coreActionStates,
                centerAllActions,
                backgroundAlwaysDark,
                onCoreActionClick
            )
        }
    }

}
