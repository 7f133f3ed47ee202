/*
 * List row holding a commentary result for the global header.
 */
package comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class GlobalHeaderItem(val commentaryResultItem: CommentaryResult.Item<FeedItem>) : ListItem(ViewType.GLOBAL_COMMENTARY_HEADER)
