package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** What to open when the user asks to open an item from a section's control. */
sealed class ItemOpenArgs {
    /** Open [item] on its own screen, animating from [view] when there is one. */
    class Params(val item: FeedItem, val view: View? = null) : ItemOpenArgs()
}
