package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView

/**
 * One item's card in a carousel: its picture, title and two lines under it. A subclass inflates
 * its layout and looks the four views up; a view its layout lacks stays null.
 */
abstract class ItemTile(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, 0, defStyleRes) {
    var imageView: FLMediaView? = null
    var titleView: TextView? = null
    var primarySubTitleView: TextView? = null
    var secondarySubTitleView: TextView? = null
}
