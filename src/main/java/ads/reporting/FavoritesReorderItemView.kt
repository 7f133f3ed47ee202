/*
 * A row for the favorites reorder list. It shows an image at the start, a title with an icon, a
 * personalize button under the title, and remove and reorder controls at the end. onMeasure
 * measures the fixed-size children first and totals their widths, so the title text and
 * personalize button get only what is left. onLayout then places children from the start edge and
 * from the end edge, mirroring both for right-to-left layouts.
 */
package ads.reporting

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.bindView
import ui.ViewUtils.getThemeColor as resolveAttrColor
import kotlin.math.max

class FavoritesReorderItemView(context: Context) : AdItemViewBase(context) {
    val itemImageView by bindView<ImageView>(R.id.favorites_reorder_item_image)
    val titleTextView by bindView<TextView>(R.id.favorites_reorder_item_title_text)
    val titleIconView by bindView<View>(R.id.favorites_reorder_item_title_icon)
    val personalizeButton by bindView<View>(R.id.favorites_reorder_item_personalize)
    val removeButton by bindView<ImageView>(R.id.favorites_remove_icon)
    val reorderHandleView by bindView<View>(R.id.favorites_reorder_icon)

    init {
        inflate(context, R.layout.favorites_reorder_item_view, this)
        // The background colour is resolved from the current theme's backgroundReducedContrast
        // attribute, not from a fixed colour.
        setBackgroundColor(resolveAttrColor(this.context, R.attr.backgroundReducedContrast))
    }

    /**
     * x starts at the start edge, which is w when right-to-left and 0 otherwise. Each
     * layoutFromStart result is added to x to advance it. The title block, sized by the taller of
     * the text and icon, and the personalize button below it are centred together vertically.
     * Example: h=100, titleH=30, button 20 tall gives buttonY=100-(100-30-20)/2=75.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val regionW = if (isRtl) w else 0
        var x = regionW

        x += ChildLayouts.layoutFromStart(
            itemImageView, x, 0, h,
            Gravity.CENTER_VERTICAL, isRtl
        )

        val titleTextH = ChildLayouts.getMeasuredHeightWithMargins(titleTextView)
        val titleIconH = ChildLayouts.getMeasuredHeightWithMargins(titleIconView)
        val titleH = max(titleTextH, titleIconH)

        val measuredH = ChildLayouts.getMeasuredHeightWithMargins(personalizeButton)
        val buttonY = h - ((h - titleH - measuredH) / 2)

        // x is not advanced here, so the title starts in the same column as the button above it.
        ChildLayouts.layoutFromStart(personalizeButton, x, 0, buttonY, Gravity.BOTTOM, isRtl)

        // Centres the shorter of the text and icon within titleH. Example: icon 20 tall, titleH 30
        // gives offset 5, so the icon's bottom sits at 75-20-5=50.
        val textYOffset = (titleH - titleTextH) / 2
        val textY = buttonY - measuredH - textYOffset

        x += ChildLayouts.layoutFromStart(titleTextView, x, 0, textY, Gravity.BOTTOM, isRtl)
        val iconYOffset = (titleH - titleIconH) / 2
        val iconY = buttonY - measuredH - iconYOffset
        ChildLayouts.layoutFromStart(titleIconView, x, 0, iconY, Gravity.BOTTOM, isRtl)

        // The end side restarts from the opposite edge. The reorder handle sits at the very end,
        // and the remove button sits just inside it.
        val rightEdge = if (isRtl) 0 else w
        x = rightEdge
        x += ChildLayouts.layoutFromEnd(
            reorderHandleView, x, 0, h,
            Gravity.CENTER_VERTICAL, isRtl
        )

        ChildLayouts.layoutFromEnd(
            removeButton, x, 0, h,
            Gravity.CENTER_VERTICAL, isRtl
        )
    }

    /**
     * The personalize button is measured after subtracting the image, remove and handle widths,
     * but before the title icon is added. The title text is measured last, so it also gives up the
     * icon's width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var contentWidth = 0
        measureView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        contentWidth += ChildLayouts.getMeasuredWidthWithMargins(itemImageView)

        measureView(removeButton, widthMeasureSpec, heightMeasureSpec)
        contentWidth += ChildLayouts.getMeasuredWidthWithMargins(removeButton)

        measureView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        contentWidth += ChildLayouts.getMeasuredWidthWithMargins(reorderHandleView)

        measureChildWithMargins(personalizeButton, widthMeasureSpec, contentWidth, heightMeasureSpec, 0)

        measureView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        contentWidth += ChildLayouts.getMeasuredWidthWithMargins(titleIconView)

        measureChildWithMargins(titleTextView, widthMeasureSpec, contentWidth, heightMeasureSpec, 0)
    }
}
