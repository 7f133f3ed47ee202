package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Wrapper view that scales its child up by 1.44 and measures the child with
 * correspondingly smaller dimensions, so that it fills this view.
 *
 * This view can have only one child.
 */
class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {
    lateinit var child: View

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The child is measured at size / 1.44 and keeps the parent's mode. The 1.44 scale then
        // brings it back to full size: 720 is measured as 500 and drawn at 720.
        child.measure(View.MeasureSpec.makeMeasureSpec(scaleDownValue(width), View.MeasureSpec.getMode(widthMeasureSpec)),
                View.MeasureSpec.makeMeasureSpec(scaleDownValue(height), View.MeasureSpec.getMode(heightMeasureSpec)))
        setMeasuredDimension(width, height)
    }

    override fun onViewAdded(child: View) {
        // onViewAdded runs after the add, so a count above 1 means a second child.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child
        // Pivots at 0,0 make the scale grow right and down from the top-left corner, keeping the
        // child aligned with this view.
        child.pivotY = 0f
        child.scaleX = 1.44f
        child.pivotX = 0f
        child.scaleY = 1.44f
    }

    companion object {
        private fun scaleDownValue(size: Int): Int {
            // Truncates, so 1000 gives 694, which scales back to 999.36.
            return (size / 1.44f).toInt()
        }
    }
}
