/*
 * Builds a popup whose content is a LinearLayout holding a TextView bubble and, optionally, an
 * ArrowView triangle in the same colour. The constructor fixes the colour, text and dismissal.
 * show measures the bubble against the visible window frame and picks a side of the anchor. It
 * then rebuilds the layout with the arrow before or after the bubble and places the popup at
 * screen coordinates.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * A hint bubble pointing at a view. With [Orientation.VERTICAL] it sits below the anchor, or above
 * it when there is no room below, with a small arrow towards the anchor's centre; with
 * [Orientation.HORIZONTAL] it sits beside it. [bubbleColor] 0 (transparent) gives the standard
 * dark bubble. With [dismissOnTouch] a tap on the bubble closes it; [onDismiss] hears of any close.
 */
class TooltipPopup(
    context: Context,
    private val anchorView: View,
    private val orientation: Orientation,
    private val showArrow: Boolean = true,
    @ColorInt bubbleColor: Int = Color.TRANSPARENT,
    @StringRes textRes: Int,
    dismissOnTouch: Boolean = false,
    onDismiss: ((PopupWindow) -> Unit)? = null
) : PopupWindow(context) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    /**
     * Sizes are in dp, converted to pixels with the density; at density 2, arrowSize and margin
     * are each 16 px.
     */
    private val density = context.resources.displayMetrics.density
    private val arrowSize = (8 * density).toInt()
    private val margin = (8 * density).toInt()
    @ColorInt
    private val color = if (bubbleColor != Color.TRANSPARENT) bubbleColor else ContextCompat.getColor(context, R.color.black_dark)

    private val arrow = ArrowView(context)
    private val bubble = TextView(context).apply {
        // 0: the text comes from setText (a server's text, not a resource).
        if (textRes != 0) setText(textRes)
        setTextColor(ContextCompat.getColor(context, R.color.white))
        textSize = 14f
        val padding = (12 * density).toInt()
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            setColor(this@TooltipPopup.color)
            cornerRadius = 6 * density
        }
    }
    private val content = LinearLayout(context)

    init {
        contentView = content
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isFocusable = false
        if (dismissOnTouch) bubble.setOnClickListener { dismiss() }
        if (onDismiss != null) setOnDismissListener { onDismiss(this) }
        setDismissOnOutsideTouch(false)
    }

    /** The bubble's text given as text rather than as a resource (then textRes is 0). */
    fun setText(text: CharSequence) {
        bubble.text = text
    }

    /** Whether a touch outside the bubble closes it (and is not passed on). */
    fun setDismissOnOutsideTouch(dismiss: Boolean) {
        isOutsideTouchable = dismiss
        // Returns true only when it dismisses, which consumes that outside touch; every other
        // event reaches the popup as usual.
        setTouchInterceptor { _, event ->
            if (dismiss && event.action == MotionEvent.ACTION_OUTSIDE) {
                dismiss()
                true
            } else {
                false
            }
        }
    }

    /** Measures the bubble, picks its side of the anchor and shows it. */
    fun show() {
        // A detached anchor has no screen position to measure, so nothing is shown.
        if (!anchorView.isAttachedToWindow) return
        val anchor = Rect()
        anchorView.getGlobalVisibleRect(anchor)
        val root = anchorView.rootView
        val screen = Rect()
        root.getWindowVisibleDisplayFrame(screen)

        // AT_MOST caps the bubble at the window width less a margin on each side, so long text
        // wraps; the height is left free.
        val maxBubbleWidth = screen.width() - 2 * margin
        bubble.measure(
            View.MeasureSpec.makeMeasureSpec(maxBubbleWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val bubbleWidth = bubble.measuredWidth
        val bubbleHeight = bubble.measuredHeight
        val arrowExtent = if (showArrow) arrowSize else 0
        // Clearing first lets show run again, since the arrow may move to the other side of the
        // bubble.
        content.removeAllViews()

        val x: Int
        val y: Int
        if (orientation == Orientation.VERTICAL) {
            // The bubble goes above only when there is too little room below and enough above; if
            // neither side fits, it goes below. Example: 300 px free below and a 100 px bubble
            // plus a 16 px arrow gives below.
            val below = screen.bottom - anchor.bottom >= bubbleHeight + arrowExtent || anchor.top - screen.top < bubbleHeight + arrowExtent
            // Centres the bubble on the anchor and clamps it to stay margin inside the window.
            // maxOf keeps the upper bound from dropping under the lower one when the bubble is
            // wider than the space. Example: screen 0..1080, margin 16, bubble 400 and anchor
            // centre 100 give -100, clamped to 16.
            x = (anchor.centerX() - bubbleWidth / 2).coerceIn(screen.left + margin, maxOf(screen.left + margin, screen.right - margin - bubbleWidth))
            // Below, the popup's top is the anchor's bottom; above, the popup ends at the anchor's
            // top.
            y = if (below) anchor.bottom else anchor.top - bubbleHeight - arrowExtent
            content.orientation = LinearLayout.VERTICAL
            arrow.direction = if (below) Gravity.TOP else Gravity.BOTTOM
            val arrowParams = LinearLayout.LayoutParams(2 * arrowSize, arrowSize).apply {
                // Moves the arrow so its tip, at the middle of its 2*arrowSize width, sits under
                // the anchor's centre, kept within the bubble. Example: anchor centre 100, x 16
                // and arrowSize 16 give 68.
                leftMargin = (anchor.centerX() - x - arrowSize).coerceIn(0, maxOf(0, bubbleWidth - 2 * arrowSize))
            }
            if (below && showArrow) content.addView(arrow, arrowParams)
            content.addView(bubble, LinearLayout.LayoutParams(bubbleWidth, bubbleHeight))
            if (!below && showArrow) content.addView(arrow, arrowParams)
        } else {
            // Goes right only when the bubble and arrow fit there; otherwise it goes left, even
            // without room.
            val toRight = screen.right - anchor.right >= bubbleWidth + arrowExtent
            x = if (toRight) anchor.right else anchor.left - bubbleWidth - arrowExtent
            y = (anchor.centerY() - bubbleHeight / 2).coerceIn(screen.top, maxOf(screen.top, screen.bottom - bubbleHeight))
            content.orientation = LinearLayout.HORIZONTAL
            content.gravity = Gravity.CENTER_VERTICAL
            arrow.direction = if (toRight) Gravity.LEFT else Gravity.RIGHT
            val arrowParams = LinearLayout.LayoutParams(arrowSize, 2 * arrowSize)
            if (toRight && showArrow) content.addView(arrow, arrowParams)
            content.addView(bubble, LinearLayout.LayoutParams(bubbleWidth, bubbleHeight))
            if (!toRight && showArrow) content.addView(arrow, arrowParams)
        }
        showAtLocation(root, Gravity.NO_GRAVITY, x, y)
    }

    /** A triangle of the bubble's colour whose tip points to [direction]. */
    private inner class ArrowView(context: Context) : View(context) {
        var direction = Gravity.TOP
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()

        /**
         * Each path runs from one base corner to the tip at the middle of the opposite edge, then
         * to the other base corner; close joins the base.
         */
        override fun onDraw(canvas: Canvas) {
            paint.color = color
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            when (direction) {
                Gravity.TOP -> { path.moveTo(0f, h); path.lineTo(w / 2, 0f); path.lineTo(w, h) }
                Gravity.BOTTOM -> { path.moveTo(0f, 0f); path.lineTo(w / 2, h); path.lineTo(w, 0f) }
                Gravity.LEFT -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2); path.lineTo(w, h) }
                else -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2); path.lineTo(0f, h) }
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
