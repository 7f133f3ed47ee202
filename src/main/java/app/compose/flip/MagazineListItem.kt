/*
 * Wraps the magazine list in a rounded, tinted surface so it can serve as one item of a lazy list.
 * Its four constructor values go straight through to MagazineListContent.
 */
package app.compose.flip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.flipboard.data.models.Magazine
import com.flipboard.ui.core.R

internal class MagazineListItem(
    private val showCreateButton: Boolean,
    private val onAddCaption: () -> Unit,
    private val magazines: List<Magazine>,
    private val onMagazineClick: (Magazine) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 12 dp horizontal padding is applied before the surface draws, so the rounded card is
        // inset from both edges, and zero elevation keeps it flat.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 12.dp),
            shape = RoundedCornerShape(12.dp),
            color = colorResource(id = R.color.surface_tertiary),
            elevation = 0.dp
        ) {
            // The trailing () invokes the newly built content instance at once.
            MagazineListContent(showCreateButton, onAddCaption, magazines, onMagazineClick)()
        }
    }
}
