package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * One row of a [SectionItemAdapter] list: [viewType] 0 is a header ([SimpleActionItem]), 1 an item
 * row ([ImageActionItem], [ActionListItem]).
 */
abstract class SectionListItem2(private val viewType: Int) {
    fun viewType(): Int = viewType
}

/** A header row: its [title] and, when [actionName] is given, a button running [doAction]. */
class SimpleActionItem(
    val title: CharSequence,
    val actionName: CharSequence?,
    val doAction: () -> Unit,
) : SectionListItem2(0)

/**
 * An item row with a picture: [validImage] (or else [image]) over [placeholderResId], clipped round
 * with a border when [isClipRound], the badge of its [service], its [title] and [description];
 * tapping the row runs [openItem], and a trailing button ([actionIconResId], tinted with
 * [actionIconTintColorResId] when not 0) runs [doAction].
 */
class ImageActionItem(
    val title: CharSequence,
    val description: CharSequence?,
    val image: Image?,
    val validImage: ValidImage?,
    val placeholderResId: Int,
    val isClipRound: Boolean,
    val service: String?,
    val actionIconResId: Int,
    val actionIconTintColorResId: Int,
    val openItem: () -> Unit,
    val doAction: (() -> Unit)?,
) : SectionListItem2(1)
