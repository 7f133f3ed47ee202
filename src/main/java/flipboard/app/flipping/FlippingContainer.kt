package flipboard.app.flipping

import android.content.Context
import android.widget.FrameLayout

/** The frame that holds one flipped page in a flip view: [pageIndex] is the page's place among the pages. */
class FlippingContainer(context: Context) : FrameLayout(context) {
    var pageIndex: Int = 0
}
