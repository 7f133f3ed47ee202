package com.flipboard.data.models

/**
 * One entry of an item's social activity as the comment screens show it: a comment (with its
 * replies), a like or a flip. It is the checked form of the server's [flipboard.model.Commentary]
 * or of an activity item (see comments2.CommentaryConverter and mapper.CommentaryMapper).
 */
data class Commentary(
    val id: String? = null,
    /** "comment", "like", "share" (a flip) or "facepile". */
    val type: String? = null,
    val service: String? = null,
    val text: String? = null,
    /** Seconds since the epoch. */
    val dateCreated: Long = 0,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: ValidImage? = null,
    /** Replies to this comment. */
    val referredByCommentary: List<Commentary>? = null,
    val userId: String? = null,
    /** The author, topics, mentions and magazines the entry links to. */
    val sectionLinks: List<ValidSectionLink>? = null,
    val sourceURL: String? = null,
    /** True when the comment is kept out of sight (flagged, or from a muted author). */
    val hidden: Boolean = false,
    /** The item the entry is on. */
    val itemId: String? = null,
    /** The comment this one replies to; null for a comment on the item itself. */
    var parentId: String? = null,
    /** The ids of the comments above this one in its thread, the top one first. */
    val threadParents: List<String> = emptyList(),
) {
    val isComment: Boolean get() = type == "comment"
}
