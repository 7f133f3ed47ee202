/*
 * List row holding a result item and its overflowCount.
 */
package comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class OverflowItem(val resultItem: CommentaryResult.Item<FeedItem>, val overflowCount: Int) : ListItem(ViewType.COMMENT_OVERFLOW)
