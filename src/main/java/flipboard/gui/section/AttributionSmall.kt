package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ViewUtils

/**
 * The one-line attribution a small post shows instead of its action bar: who shared the item
 * ("Shared by Jane Doe"), else its author.
 */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        maxLines = 1
        setInverted(false)
    }

    fun bind(section: Section, item: FeedItem) {
        val sharer = item.referredByItems?.firstOrNull { it.authorDisplayName != null }?.authorDisplayName
        text = when {
            sharer != null -> context.getString(R.string.attribution_shared_by_format, sharer)
            else -> item.authorDisplayName ?: ""
        }
    }

    /** Whether there is anyone to name. */
    fun hasContent(): Boolean = !text.isNullOrEmpty()

    fun setInverted(inverted: Boolean) {
        setTextColor(if (inverted) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textSecondary))
    }
}
