package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.core.R
import flipboard.model.Image
import ui.ViewUtils

/**
 * The home carousel's title bar: the pages' titles in a row that slides with the pager, the
 * current page's title in front. The first title fades as the pager nears the last page, and the
 * last (the creator page's) comes up, as [updateTitleAlpha] is told.
 */
class SlidingTitleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs), ViewPager.OnPageChangeListener {

    /** What the titles are: one per page. */
    interface Adapter {
        fun getTitleCount(): Int
        fun getTitle(position: Int): CharSequence?
        fun getLogo(position: Int): Image?
        fun getAvatar(position: Int): Image?
        fun isLastTitle(position: Int): Boolean
        fun isLastTitleHighlighted(position: Int): Boolean
    }

    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private var pager: ViewPager? = null
    private var current = 0

    init {
        isHorizontalScrollBarEnabled = false
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(this)
        pager = viewPager
        viewPager.addOnPageChangeListener(this)
        current = viewPager.currentItem
    }

    /** Rebuilds the titles from [adapter]. */
    fun setElements(adapter: Adapter) {
        row.removeAllViews()
        val padding = (12 * resources.displayMetrics.density).toInt()
        for (position in 0 until adapter.getTitleCount()) {
            val title = TextView(context).apply {
                text = adapter.getTitle(position)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(padding, 0, padding, 0)
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(
                    if (adapter.isLastTitle(position) && adapter.isLastTitleHighlighted(position))
                        ViewUtils.getColor(context, R.color.brand_red)
                    else
                        ViewUtils.getColor(context, R.color.text_black)
                )
                setOnClickListener { pager?.currentItem = position }
            }
            row.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        select(current.coerceAtMost(row.childCount - 1))
    }

    /**
     * [startTitleAlphaAnimMultiplier] runs from 0 (before the last favourite) to 1 (on the
     * creator page): the first title goes from full to [endAlphaForStartTitle], the last from
     * [startAlphaForEndTitle] to full.
     */
    fun updateTitleAlpha(startTitleAlphaAnimMultiplier: Float, endAlphaForStartTitle: Float, startAlphaForEndTitle: Float) {
        if (row.childCount == 0) return
        val m = startTitleAlphaAnimMultiplier.coerceIn(0f, 1f)
        row.getChildAt(0).alpha = 1f + (endAlphaForStartTitle - 1f) * m
        if (row.childCount > 1) {
            row.getChildAt(row.childCount - 1).alpha = startAlphaForEndTitle + (1f - startAlphaForEndTitle) * m
        }
    }

    private fun select(position: Int) {
        if (position < 0) return
        current = position
        for (i in 0 until row.childCount) row.getChildAt(i).isSelected = i == position
        scrollToTitle(position, 0f)
    }

    private fun scrollToTitle(position: Int, offset: Float) {
        val child: View = row.getChildAt(position) ?: return
        val next: View? = row.getChildAt(position + 1)
        val left = child.left + ((next?.left ?: child.left) - child.left) * offset
        scrollTo(left.toInt(), 0)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrollToTitle(position, positionOffset)
    }

    override fun onPageSelected(position: Int) = select(position)

    override fun onPageScrollStateChanged(state: Int) {}
}
