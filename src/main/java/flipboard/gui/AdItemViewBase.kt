package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base of the hand-laid-out item views: a ViewGroup whose children carry margins, with the helpers
 * (in [ChildLayouts]) that its subclasses measure and place children with. Each `layoutFrom*`
 * helper places one child against an edge and returns the space it took along that axis, margins
 * included, so calls chain: `y += layoutFromTop(title, y, left, right, Gravity.START)`. A GONE
 * child is not placed and takes 0.
 */
abstract class AdItemViewBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = when (p) {
        is MarginLayoutParams -> MarginLayoutParams(p)
        null -> generateDefaultLayoutParams()
        else -> MarginLayoutParams(p)
    }

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object ChildLayouts {

        private fun margins(view: View): MarginLayoutParams? = view.layoutParams as? MarginLayoutParams

        /** Measured width plus horizontal margins; 0 for a GONE view. */
        @JvmStatic
        fun getMeasuredWidthWithMargins(view: View): Int {
            if (view.visibility == View.GONE) return 0
            val lp = margins(view)
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        /** Measured height plus vertical margins; 0 for a GONE view. */
        @JvmStatic
        fun getMeasuredHeightWithMargins(view: View): Int {
            if (view.visibility == View.GONE) return 0
            val lp = margins(view)
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /** Measures [view] by its layout params within the parent's specs, nothing used yet (none: nothing to measure). */
        @JvmStatic
        fun measureView(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
            if (view == null) return
            measureViewWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }

        /**
         * Measures [view] by its layout params and margins within the parent's specs, after
         * [widthUsed] and [heightUsed] pixels went to other children. A GONE view is skipped.
         */
        @JvmStatic
        fun measureViewWithMargins(view: View, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
            if (view.visibility == View.GONE) return
            val lp = view.layoutParams ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val m = lp as? MarginLayoutParams
            val horizontal = (m?.leftMargin ?: 0) + (m?.rightMargin ?: 0) + widthUsed
            val vertical = (m?.topMargin ?: 0) + (m?.bottomMargin ?: 0) + heightUsed
            view.measure(
                getChildMeasureSpec(widthMeasureSpec, horizontal, lp.width),
                getChildMeasureSpec(heightMeasureSpec, vertical, lp.height)
            )
        }

        /**
         * Places [view] with its top margin at [top], aligned between [left] and [right] by the
         * horizontal part of [gravity] (START/LEFT by default). Returns the height it took.
         */
        @JvmStatic
        fun layoutFromTop(view: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val lp = margins(view)
            val childTop = top + (lp?.topMargin ?: 0)
            val childLeft = horizontalPosition(view, left, right, gravity)
            view.layout(childLeft, childTop, childLeft + view.measuredWidth, childTop + view.measuredHeight)
            return getMeasuredHeightWithMargins(view)
        }

        /** Like [layoutFromTop], with the view's bottom margin at [bottom]. Returns the height. */
        @JvmStatic
        fun layoutFromBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val lp = margins(view)
            val childBottom = bottom - (lp?.bottomMargin ?: 0)
            val childLeft = horizontalPosition(view, left, right, gravity)
            view.layout(childLeft, childBottom - view.measuredHeight, childLeft + view.measuredWidth, childBottom)
            return getMeasuredHeightWithMargins(view)
        }

        /**
         * Places [view] with its left margin at [left], aligned between [top] and [bottom] by the
         * vertical part of [gravity] (TOP by default). Returns the width it took.
         */
        @JvmStatic
        fun layoutFromLeft(view: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val lp = margins(view)
            val childLeft = left + (lp?.leftMargin ?: 0)
            val childTop = verticalPosition(view, top, bottom, gravity)
            view.layout(childLeft, childTop, childLeft + view.measuredWidth, childTop + view.measuredHeight)
            return getMeasuredWidthWithMargins(view)
        }

        /** Like [layoutFromLeft], with the view's right margin at [right]. Returns the width. */
        @JvmStatic
        fun layoutFromRight(view: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val lp = margins(view)
            val childRight = right - (lp?.rightMargin ?: 0)
            val childTop = verticalPosition(view, top, bottom, gravity)
            view.layout(childRight - view.measuredWidth, childTop, childRight, childTop + view.measuredHeight)
            return getMeasuredWidthWithMargins(view)
        }

        /** From the start edge [start]: the left in left-to-right layouts, the right when [isRtl]. */
        @JvmStatic
        fun layoutFromStart(view: View, start: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            if (isRtl) layoutFromRight(view, start, top, bottom, gravity) else layoutFromLeft(view, start, top, bottom, gravity)

        /** From the end edge [end]: the right in left-to-right layouts, the left when [isRtl]. */
        @JvmStatic
        fun layoutFromEnd(view: View, end: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            if (isRtl) layoutFromLeft(view, end, top, bottom, gravity) else layoutFromRight(view, end, top, bottom, gravity)

        /** Lays [view] over the whole box, inside its margins, whatever its measured size. */
        @JvmStatic
        fun layoutFill(view: View, left: Int, top: Int, right: Int, bottom: Int) {
            if (view.visibility == View.GONE) return
            val lp = margins(view)
            view.layout(
                left + (lp?.leftMargin ?: 0),
                top + (lp?.topMargin ?: 0),
                right - (lp?.rightMargin ?: 0),
                bottom - (lp?.bottomMargin ?: 0)
            )
        }

        private fun horizontalPosition(view: View, left: Int, right: Int, gravity: Int): Int {
            val lp = margins(view)
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            val absolute = Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
            return when (absolute) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - view.measuredWidth) / 2 + leftMargin - rightMargin
                Gravity.RIGHT -> right - rightMargin - view.measuredWidth
                else -> left + leftMargin
            }
        }

        private fun verticalPosition(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val lp = margins(view)
            val topMargin = lp?.topMargin ?: 0
            val bottomMargin = lp?.bottomMargin ?: 0
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> top + (bottom - top - view.measuredHeight) / 2 + topMargin - bottomMargin
                Gravity.BOTTOM -> bottom - bottomMargin - view.measuredHeight
                else -> top + topMargin
            }
        }
    }
}
