package comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section

/** The kinds of rows of the legacy comments list; the adapter's view types are their ordinals. */
enum class ViewType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    COMMENT,
    QUOTE,
    COMMENT_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    THREAD_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES,
}

/** The list's first row: the item being commented on, in its section. */
class SponsoredPackageItem(val section: Section, val feedItem: FeedItem) : ListItem(ViewType.LOCAL_COMMENTARY_HEADER)

/** The original post an attribution (e.g. a repost) quotes, shown as a comment at the top level. */
class AttributionItem(val commentary: Commentary, val feedItem: FeedItem) : ListItem(ViewType.QUOTE) {
    val indentationLevel: Int get() = 0
}

/**
 * One comment row: [displayComment] on [feedItem], indented [indentationLevel] steps; replying to
 * it answers [replyComment] (the thread's top comment for first-level replies).
 */
class CommentItem(
    val displayComment: Commentary,
    val feedItem: FeedItem,
    val indentationLevel: Int,
    val replyComment: Commentary,
) : ListItem(ViewType.COMMENT)

/** The "show hidden comments" row of a thread, holding the hidden [comments] it reveals. */
class HiddenCommentOverflowItem(
    val resultItem: CommentaryResult.Item<FeedItem>,
    val comments: List<Commentary>,
) : ListItem(ViewType.HIDDEN_COMMENT_OVERFLOW)

/** The button that replies to a thread of [count] comments on [feedItem]. */
class ReplyToThreadItem(val feedItem: FeedItem, val count: Int, val isMainConversation: Boolean) :
    ListItem(ViewType.REPLY_TO_THREAD_BUTTON)

/** The row that shows the [count] other conversations about the item. */
class ThreadOverflowItem(val count: Int) : ListItem(ViewType.THREAD_OVERFLOW)

/** The magazines the item was flipped into. */
class RelatedMagazinesItem(val magazines: List<Magazine>) : ListItem(ViewType.RELATED_MAGAZINES)
