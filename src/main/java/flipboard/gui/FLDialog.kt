package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.view.Window

/**
 * A dialog with no title bar, for content views that draw their own.
 */
class FLDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
