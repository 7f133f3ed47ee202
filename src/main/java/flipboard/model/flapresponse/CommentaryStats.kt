package flipboard.model.flapresponse

/**
 * Counts of an item's activity across all services.
 */
class CommentaryStats(
    var commentCount: Int = 0,
    var likeCount: Int = 0,
    var shareCount: Int = 0
) {
    companion object {
        /** Two missing stats are equal; a missing one never equals a present one. */
        @JvmStatic
        fun areEqual(a: CommentaryStats?, b: CommentaryStats?): Boolean {
            if (a == null || b == null) return a === b
            return a.commentCount == b.commentCount && a.likeCount == b.likeCount && a.shareCount == b.shareCount
        }
    }
}
