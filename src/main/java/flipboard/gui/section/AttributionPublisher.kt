package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ViewUtils

/** The line under a post's title naming its publisher (the site or author it comes from). */
class AttributionPublisher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        maxLines = 1
        setInverted(false)
    }

    fun bind(section: Section, item: FeedItem) {
        text = item.sourceDomain ?: item.authorDisplayName ?: ""
    }

    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textSecondary))
    }
}
