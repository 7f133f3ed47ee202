package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R

/** The small "Pinned" label on an item the section's owner pinned to the top of the section. */
class PinnedItemTag @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setText(R.string.pinned_item_tag)
    }
}
