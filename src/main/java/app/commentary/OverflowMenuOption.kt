package app.commentary

import com.flipboard.data.models.Commentary

/** The actions of a comment's overflow menu; each maps to its label in getActionStringRes. */
enum class OverflowMenuOptionType {
    COPY,
    BLOCK,
    REPORT,
    MUTE,
    REMOVE,
}

/** One entry of a comment's overflow menu: its kind and what it does with the comment it was opened on. */
data class OverflowMenuOption(
    val optionType: OverflowMenuOptionType,
    val onAction: (Commentary?) -> Unit,
)
