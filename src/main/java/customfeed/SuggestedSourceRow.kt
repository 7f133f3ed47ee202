package customfeed

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.ui.components.PillButton
import app.ui.components.PillButtonColors
import com.flipboard.ui.core.R
import theme.AppTypography

/**
 * The row that offers the search text as an RSS feed address: a pill labelled with [text] that
 * calls [onAdd] with it, spinning while the add is on its way ([ActionState.Loading]), with the
 * server's refusal ([ActionState.Error]) written under it.
 */
object SuggestedSourceRow {
    @Composable
    fun render(modifier: Modifier, state: ActionState, text: String, onAdd: (String) -> Unit) {
        Column(modifier = modifier) {
            PillButton(
                text,
                { onAdd(text) },
                Modifier,
                state !is ActionState.Loading,
                PillButtonColors.primary(),
                state is ActionState.Loading
            )
            if (state is ActionState.Error) {
                Text(
                    text = state.message,
                    color = colorResource(R.color.brand_red),
                    style = AppTypography.Body.secondary,
                )
            }
        }
    }
}
