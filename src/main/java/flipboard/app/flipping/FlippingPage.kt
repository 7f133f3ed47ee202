package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * A page that is turned by flipping: [view] is shown, [drawPage] draws it (with its page number,
 * e.g. into a flip's half-page images), and [getCurrentPage] tells which of its own inner pages
 * shows (0 for a page that has none).
 */
interface FlippingPage {
    val view: View

    fun drawPage(canvas: Canvas, pageNumber: Int)

    fun getCurrentPage(): Int
}
