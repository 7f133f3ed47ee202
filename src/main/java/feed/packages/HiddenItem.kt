/*
 * Takes the place of a hidden gateway item in the feed. It copies that item's full-page, divider
 * and expandable settings and adds the string resource shown as its message, plus a mutable
 * checked flag.
 */
package feed.packages

import com.flipboard.data.models.ValidItem
import flipboard.model.FeedItem

class HiddenItem(val originalItem: GatewayItem<ValidItem<FeedItem>>, val messageResId: Int) :
        PackageItem(ViewType.HIDDEN_ITEM,
                originalItem.fullPage,
                originalItem.isTopDividerAllowed,
                originalItem.isBottomDividerAllowed), ExpandableItem, Checkable {

    override val isExpandable: Boolean = originalItem.isExpandable
    private var checked = false

    override fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    override fun isChecked(): Boolean = checked
}
