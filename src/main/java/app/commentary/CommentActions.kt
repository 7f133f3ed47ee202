/*
 * Renders two pieces of comment-section UI: a padded caption showing a count string, and an
 * overflow icon that opens a dropdown of actions for one commentary. OverflowMenu keeps its open
 * or closed flag in remembered Compose state. Tapping the icon sets the flag, and dismissing the
 * menu or picking an item clears it. Each item's label comes from getActionStringRes. Picking an
 * item passes the commentary, which may be null, to that option's onAction.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.buttons.ResourceIconButton
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R as UiR
import flipboard.core.R as AppResources
import typography.TextStyles

@Composable
fun CountDisplay(countDisplay: String) {
    // Padding runs start, top, end, bottom, so the caption has 16dp on three sides and 8dp below.
    Text(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(16.dp, 16.dp, 16.dp, 8.dp),
        text = countDisplay,
        color = colorResource(id = UiR.color.text_tertiary),
        style = TextStyles.Defaults.caption(),
    )
}

@Composable
fun OverflowMenu(
    modifier: Modifier,
    tint: Color,
    commentary: Commentary?,
    overflowOptions: List<OverflowMenuOption>,
) {
    // remember keeps the flag across recompositions of this call, and the menu starts closed.
    var isMenuExpanded by remember { mutableStateOf(false) }
    // The Box is the parent the DropdownMenu is placed against, so the menu opens at the icon.
    Box(modifier = modifier) {
        ResourceIconButton(
            icon = AppResources.drawable.ic_overflow,
            onClick = {
                isMenuExpanded = true
            },
            tint = tint,
        )
        DropdownMenu(
            expanded = isMenuExpanded,
            onDismissRequest = { isMenuExpanded = false },
        ) {
            // There is one item per option, in list order, and an empty list opens a menu with no
            // items.
            overflowOptions.forEach { menuAction ->
                DropdownMenuItem(
                    onClick = {
                        menuAction.onAction(commentary)
                        isMenuExpanded = false
                    }
                ) {
                    val stringRes = getActionStringRes(menuAction.optionType)
                    Text(text = stringResource(id = stringRes), style = TextStyles.Defaults.body())
                }
            }
        }
    }
}

/**
 * The when is used as a returned expression with no else branch, so it must stay exhaustive. Any
 * new OverflowMenuOptionType case will not compile until it is mapped to a string here.
 */
fun getActionStringRes(type: OverflowMenuOptionType): Int {
    return when (type) {
        OverflowMenuOptionType.COPY -> AppResources.string.copy_button
        OverflowMenuOptionType.BLOCK -> AppResources.string.block_user_confirm_button
        OverflowMenuOptionType.REPORT -> AppResources.string.flag_inappropriate
        OverflowMenuOptionType.MUTE -> AppResources.string.hide_confirm_button
        OverflowMenuOptionType.REMOVE -> AppResources.string.action_sheet_remove_comment
    }
}
