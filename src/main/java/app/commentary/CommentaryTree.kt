package app.commentary

import com.flipboard.data.models.Commentary

/** Puts a thread's comments in reading order. */
object CommentaryTree {

    /**
     * The comments of thread [rootId] in reading order: oldest first, each followed by its replies
     * (oldest first, and theirs in turn). Each comment carries its thread parents and its parent id.
     */
    fun sort(comments: List<Commentary>, rootId: String): List<Commentary> {
        val result = mutableListOf<Commentary>()
        fun add(comment: Commentary, parents: List<String>) {
            val id = comment.id
            result += comment.copy(
                threadParents = parents,
                parentId = parents.lastOrNull() ?: comment.parentId?.takeIf { it != rootId },
                referredByCommentary = null,
            )
            val replies = comment.referredByCommentary.orEmpty().sortedBy { it.dateCreated }
            replies.forEach { add(it, if (id != null) parents + id else parents) }
        }
        comments.sortedBy { it.dateCreated }.forEach { add(it, emptyList()) }
        return result
    }

    /** The ids of the comments that have replies in [sorted]. */
    fun flags(sorted: List<Commentary>): Set<String> =
        sorted.flatMap { it.threadParents.takeLast(1) }.toSet()
}
