/*
 * Gives PageboxView a row card layout and a vertical list; PageboxView's onFinishInflate calls
 * setUpList before it attaches its ChildItemsAdapter.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/** A "pageboxList" pagebox (R.layout.item_pagebox_list): its items one row each, with dividers. */
class PageboxList(context: Context, attrs: AttributeSet?) : PageboxView(context, attrs) {
    /**
     * ChildItemsAdapter inflates this layout once per item, and any image, title or subtitle view
     * the layout lacks is simply left unfilled.
     */
    override val cardLayout: Int get() = R.layout.item_child_row

    override fun setUpList(list: RecyclerView) {
        list.layoutManager = LinearLayoutManager(context)
        list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }
}
