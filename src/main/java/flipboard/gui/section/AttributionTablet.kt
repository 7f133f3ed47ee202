package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The attribution line of a tablet post: who shared the item into the section, or else the
 * item's own author and site.
 */
class AttributionTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemActionBarAttribution(context, attrs) {
    fun bind(section: Section, item: FeedItem) {
        if (bindAttribution(section, item) == null) {
            bindStatus(section, item)
        }
    }
}
