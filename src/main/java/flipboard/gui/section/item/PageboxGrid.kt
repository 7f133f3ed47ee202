package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/** A "pageboxGrid" pagebox (R.layout.item_pagebox_grid): its items as tiles, two a row. */
class PageboxGrid(context: Context, attrs: AttributeSet?) : PageboxView(context, attrs) {
    override val cardLayout: Int get() = R.layout.item_child_card

    override fun setUpList(list: RecyclerView) {
        list.layoutManager = GridLayoutManager(context, 2)
    }
}
