package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/**
 * A "pageboxCarousel" pagebox (R.layout.item_pagebox_paginated_carousel): its items as large
 * cards swiped sideways one page at a time.
 */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : PageboxView(context, attrs) {
    override val cardLayout: Int get() = R.layout.item_child_card_large

    override fun setUpList(list: RecyclerView) {
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(list)
    }
}
