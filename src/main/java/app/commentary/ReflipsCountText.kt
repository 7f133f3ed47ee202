package app.commentary

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

/** The flips tab's header: how many times the item was flipped, as commentCountHeader does for comments. */
@Composable
fun ReflipsCountText(flipCount: Int) {
    val format = if (flipCount == 1) R.string.flip_single_inline_format else R.string.flips_multiple_inline_format
    CountDisplay(countDisplay = stringResource(format, flipCount))
}
