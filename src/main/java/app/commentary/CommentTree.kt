package app.commentary

import com.flipboard.data.models.Commentary

/**
 * One thread of comments as the comment screen lists it: the comments in reading order, how many
 * there are in all, and the key to the next page ([targetSocialId]) when not all are loaded.
 */
data class CommentTreeNode(
    val rootId: String,
    val targetSocialId: String?,
    val comments: List<Commentary>,
    val totalComments: Int,
    /** The ids of comments with replies. */
    val flags: Set<String>,
) {
    val threadId: String get() = rootId

    val hasMoreComments: Boolean get() = targetSocialId != null
}

/** All the comment threads on an item, the item's own first. */
data class CommentTree(val repliesCollection: List<CommentTreeNode>) {

    /** The tree with [comment] added to thread [threadId] (a reply after its parent's replies). */
    fun addComment(threadId: String, comment: Commentary): CommentTree {
        val target = repliesCollection.firstOrNull { node -> node.rootId == threadId || node.comments.any { it.id == threadId } }
            ?: return CommentTree(repliesCollection + CommentTreeNode(threadId, null, listOf(comment), 1, emptySet()))
        val parentIndex = target.comments.indexOfFirst { it.id == threadId }
        val updated = if (parentIndex < 0) {
            target.comments + comment
        } else {
            val parent = target.comments[parentIndex]
            val reply = comment.copy(parentId = parent.id, threadParents = parent.threadParents + parent.id!!)
            var insertAt = parentIndex + 1
            while (insertAt < target.comments.size && parent.id in target.comments[insertAt].threadParents) insertAt++
            target.comments.toMutableList().apply { add(insertAt, reply) }
        }
        val node = target.copy(
            comments = updated,
            totalComments = target.totalComments + 1,
            flags = CommentaryTree.flags(updated),
        )
        return CommentTree(repliesCollection.map { if (it === target) node else it })
    }

    /** The tree without comment [commentId] (and its replies) in thread [threadId]. */
    fun delete(commentId: String, threadId: String): CommentTree = CommentTree(
        repliesCollection.map { node ->
            if (node.rootId != threadId && node.comments.none { it.id == commentId }) return@map node
            val kept = node.comments.filter { it.id != commentId && commentId !in it.threadParents }
            node.copy(
                comments = kept,
                totalComments = maxOf(0, node.totalComments - (node.comments.size - kept.size)),
                flags = CommentaryTree.flags(kept),
            )
        },
    )

    /** The tree without any comment by user [userId] (after blocking them) nor the replies to those comments. */
    fun removeUser(userId: String): CommentTree = CommentTree(
        repliesCollection.map { node ->
            val removedIds = node.comments.filter { it.userId == userId }.mapNotNull { it.id }.toSet()
            if (removedIds.isEmpty()) return@map node
            val kept = node.comments.filter { it.userId != userId && it.threadParents.none { parent -> parent in removedIds } }
            node.copy(
                comments = kept,
                totalComments = maxOf(0, node.totalComments - (node.comments.size - kept.size)),
                flags = CommentaryTree.flags(kept),
            )
        },
    )

    /** The tree with thread [threadId] replaced by [node] (a newer page of it). */
    fun replace(threadId: String, node: CommentTreeNode): CommentTree =
        CommentTree(repliesCollection.map { if (it.threadId == threadId) node else it })
}

fun emptyCommentTree(): CommentTree = CommentTree(emptyList())
