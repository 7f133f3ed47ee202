package notifications

import flipboard.model.FeedItem

/**
 * One row of the notifications list: a notification ([item]), a group header (its title is the
 * item's), or the row that says more are loading or that they could not be loaded.
 */
class NotificationRow(val rowType: RowType, val item: FeedItem? = null) {

    enum class RowType { ITEM, HEADER, LOAD_MORE, NETWORK_ERROR }
}
