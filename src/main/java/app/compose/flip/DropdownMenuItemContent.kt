/*
 * Draws one sort option for a dropdown menu: a check mark when this option matches the selected
 * sort type, then a fixed gap, then the option's label.
 */
package app.compose.flip

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.compose.flip.MagazinePickerViewModel.SortType

import flipboard.core.R

internal class DropdownMenuItemContent(
    private val selectedSortType: SortType,
    private val sortType: SortType
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both branches take up 24 dp, so labels stay aligned whether or not the check is
            // shown.
            if (selectedSortType == sortType) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_check),
                    contentDescription = "",
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary)
                )
            } else {
                Spacer(
                    modifier = Modifier.width(24.dp)
                )
            }

            // This 12 dp gap after the 24 dp icon slot places every label 36 dp from the start of
            // the row.
            Spacer(
                modifier = Modifier.width(12.dp)
            )

            // The label text comes from sortOptionLabel for this option's sort type.
            Text(sortOptionLabel(sortType))
        }
    }
}
