package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/**
 * What a like acts on. [likeType] is the service the like goes to; "activity" marks an item of
 * the activity service, which users without federation can't like.
 */
sealed class LikeInfo(val likeType: String?) {
    /** An item's like; [view] is the control that was tapped, [callback] runs once the like changed. */
    class Item(
        val item: FeedItem,
        val callback: (() -> Unit)? = null,
        val view: View? = null,
        likeType: String? = item.service,
    ) : LikeInfo(likeType)
}
