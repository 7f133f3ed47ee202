/*
 * A section page that shows an ad: it hides the inherited header and marks itself an image page,
 * adding no canvas drawing of its own.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.model.Ad
import flipboard.service.Section

class AdSectionView(context: Context, group: Group, section: Section, parentSection: Section?, navFrom: String, ad: Ad) :
    SectionPageView(context, group, section, parentSection, null, navFrom) {
    val ad: Ad = ad

    init {
        val headerView = headerView
        // The safe call leaves nothing to hide when the page has no header.
        headerView?.visibility = GONE

        imagePage = true
    }

    /**
     * Left empty, so this page draws nothing on the canvas.
     */
    override fun drawContent(canvas: Canvas, textPaint: Paint) {
        // No-op.
    }
}
