package flipboard.gui.decorations

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import ui.ViewUtils.getColorCompat
import ui.ViewUtils.getThemeColor

/**
 * The "Add a comment" box under an item's caption: it invites the reader to comment on the item;
 * light text on a dark page ([setInverted]).
 */
class CommentBoxDecorationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setText(R.string.add_a_comment_hint)
        setInverted(false)
    }

    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) context.getColorCompat(R.color.white) else context.getThemeColor(R.attr.textSecondary))
    }
}
