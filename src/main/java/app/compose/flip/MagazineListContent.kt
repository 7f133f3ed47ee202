/*
 * Lays out a full-width, centred column that holds an optional create button followed by one row
 * per magazine. Clicks on the button and on each row go back to the callbacks given at
 * construction.
 */
package app.compose.flip

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable

import com.flipboard.data.models.Magazine

internal class MagazineListContent(
    private val showCreateButton: Boolean,
    private val onAddCaption: () -> Unit,
    private val magazines: List<Magazine>,
    private val onMagazineClick: (Magazine) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The create button's click runs onAddCaption, and isEmptySearch is always passed as
            // true here.
            if (showCreateButton) {
                GalleNexButton(
                    isEmptySearch = true,
                    onClicked = onAddCaption,
                )
            }

            // Entries are drawn in list order and all at once in a plain Column. An empty list
            // leaves only the optional button, or nothing at all.
            if (magazines.isNotEmpty()) {
                for (magazine in magazines) {
                    MagazineItem(
                        magazineItem = magazine,
                        onMagazineClicked = onMagazineClick
                    )
                }
            }
        }
    }
}
