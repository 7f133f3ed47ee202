package flipboard.model

import util.firstMatching
import flipboard.json.ImageLoader
import flipboard.model.flapresponse.CommentaryStats

/**
 * A container used to report back various things for the potential commentary on a given item.
 */
class CommentaryResult<T> (val items: List<Item<T>> = listOf()) : FlapObjectResult<Any>() {

    val profileMetrics: List<Metric?>?
        get() = items.firstOrNull()?.profileMetrics

    class Item<T> (
        val id: String? = null,
        private var likeCount: Int = 0,
        private var commentCount: Int = 0,
        private var shareCount: Int = 0,
        val commentary: MutableList<Commentary> = mutableListOf(),
        val profileMetrics: List<Metric?>? = null,
        var ttl: Long = 0L,
        val subscribersCount: Int = 0,
        val authorFollowerCount: Int = 0,
        val authorFediverseFollowerCount: Int? = null,
        @JvmField var item: T? = null,
        val global: CommentaryStats? = null
    ): ImageLoader() {

        /**
         * Falls back to the local count whenever global is null, even if preferGlobal is true.
         */
        @JvmOverloads
        fun commentCount(preferGlobal: Boolean = false): Int = if (preferGlobal && global != null) {
            global.commentCount
        } else {
            commentCount
        }

        @JvmOverloads
        fun likeCount(preferGlobal: Boolean = false): Int = if (preferGlobal && global != null) {
            global.likeCount
        } else {
            likeCount
        }

        @JvmOverloads
        fun shareCount(preferGlobal: Boolean = false): Int = if (preferGlobal && global != null) {
            global.shareCount
        } else {
            shareCount
        }

        /**
         * Only counts, metrics and global stats are compared; a differing commentary list alone
         * does not count as a change.
         */
        fun hasChanged(other: Item<T>): Boolean {
            return commentCount != other.commentCount ||
                    likeCount != other.likeCount ||
                    shareCount != other.shareCount ||
                    profileMetrics != other.profileMetrics ||
                    !CommentaryStats.areEqual(global, other.global)
        }

        fun isLiked(service: String, userId: String): Boolean {
            return commentary.any {
                it.isLike() && it.service == service && it.userid == userId
            }
        }

        /**
         * Adds commentary's found in [this] into [newResultItem] that are *not* already in [newResultItem]
         * by looking for a matching id.
         * It then returns the provided [newResultItem] because the change happens in-place on that
         * objects commentary list. The provided [newResultItem] has preference.
         */
        fun mergeInto(newResultItem: Item<T>): Item<T> {
            // Ids already in newResultItem win; old entries without an id are dropped, and
            // repeated old ids are added once. New {a,b} plus old {b,c,null} gives {a,b,c}.
            val foundIds = mutableSetOf<String>()
            newResultItem.commentary.forEach { it.id?.let { foundIds.add(it) } }
            commentary.forEach { oldCommentary ->
                oldCommentary.id?.let { oldCommentId ->
                    if (foundIds.add(oldCommentId)) {
                        newResultItem.commentary.add(oldCommentary)
                    }
                }
            }
            return newResultItem
        }

        /**
         * Remove that comment or commentary's that are replies by looking at
         * 'this' commentary or any of its children as found in referredByItems
         */
        fun removeComment(commentToRemove: Commentary) {
            // Check to see if we contain the comment
            if (commentary.remove(commentToRemove)) {
                commentCount--
            } else {
                // iterate over commentary that contain referredByItems and check all those items
                commentary.forEach {
                    // Every branch is searched, so a comment that appears under several parents is
                    // removed, and counted down, once per parent.
                    recursiveRemoveComment(commentToRemove, it)
                }
            }
        }

        /**
         * Check to see if we contain the comment
         */
        private fun recursiveRemoveComment(commentToRemove: Commentary, searchComment: Commentary) {
            val referredByItems = searchComment.referredByItems
            // If there isn't any referredByItems on the child, ignore it
            if (referredByItems != null) {
                // The search stops at this level once a match is removed; deeper replies are only
                // searched when there is no match here.
                if (referredByItems.remove(commentToRemove)) {
                    commentCount--
                } else {
                    referredByItems.forEach { childCommentary ->
                        recursiveRemoveComment(commentToRemove, childCommentary)
                    }
                }
            }
        }

        fun setLiked(
            newLiked: Boolean,
            service: String,
            userId: String,
            authorUsername: String?,
            authorDisplayName: String?,
            imageUrl: String?
        ): Boolean {
            var changed = false
            // Returns true only when the like state flips; liking twice, or unliking with no
            // matching like, leaves the counts alone.
            val liked = commentary.firstMatching(!newLiked) {
                it.isLike() && it.service == service && it.userid == userId
            }
            if (newLiked && liked == null) {
                // New likes go to the front of the list.
                commentary.add(0, Commentary.create("like", service, userId, authorUsername, authorDisplayName, imageUrl))
                likeCount++
                global?.likeCount?.let { global.likeCount++ }
                changed = true
            } else if (!newLiked && liked != null) {
                likeCount--
                global?.likeCount?.let { global.likeCount-- }
                changed = true
            }
            return changed
        }

        fun setShared(
            service: String,
            userId: String,
            authorUsername: String?,
            authorDisplayName: String?,
            imageUrl: String?
        ) {
            // At most one share entry per service and user is added; repeated calls do not change
            // the count.
            val alreadyShared = commentary.firstMatching {
                it.isShare() && it.service == service && it.userid == userId
            }
            if (alreadyShared == null) {
                commentary.add(0, Commentary.create("share", service, userId, authorUsername, authorDisplayName, imageUrl))
                shareCount++
                global?.shareCount?.let { global.shareCount++ }
            }
        }
    }
}
