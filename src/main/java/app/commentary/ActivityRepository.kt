package app.commentary

import activity.ActivityGroup
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.FlapService
import network.NetworkResult
import java.util.concurrent.ConcurrentHashMap

/**
 * The activity the app last fetched for each social id (an item, or a comment): its comments,
 * likes and flips, from which the comment screens read comment counts and whether the user liked
 * something. Likes and unlikes go to the server and are kept here once it has taken them.
 */
class ActivityRepository(
    private val flapService: FlapService,
    private val flipboardManager: FlipboardManager,
) {
    private val groups = ConcurrentHashMap<String, ActivityGroup>()

    /** Likes the user gave or took back here since the activity was last fetched, by social id. */
    private val likeChanges = ConcurrentHashMap<String, Boolean>()

    /** Fetches the activity on [ids] again; on failure what was known is kept. */
    suspend fun fetchActivity(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val result = withContext(Dispatchers.IO) { flapService.fetchActivity(ids.toList()) }
        if (result is NetworkResult.Success && result.value.success) {
            result.value.items.forEach { group ->
                groups[group.id] = group
                likeChanges.remove(group.id)
            }
        }
    }

    /** The number of comments on [id], replies included, as last fetched. */
    fun getCommentCount(id: String): Int {
        val group = groups[id] ?: return 0
        fun count(items: List<activity.ActivityItem>): Int =
            items.filter { it.type == "comment" }.sumOf { 1 + maxOf(it.childCount, count(it.children)) }
        return count(group.items)
    }

    fun isLiked(socialId: String): Boolean {
        likeChanges[socialId]?.let { return it }
        val uid = flipboardManager.currentUser.uid ?: return false
        val group = groups[socialId] ?: return false
        return (group.items + group.commentary).any { it.type == "like" && it.userid == uid }
    }

    /** Likes or unlikes [socialId] on the server; true when the server took it. */
    suspend fun setLiked(socialId: String, liked: Boolean): Boolean {
        val result = withContext(Dispatchers.IO) {
            if (liked) flapService.like(socialId) else flapService.unlike(socialId)
        }
        val done = result is NetworkResult.Success && result.value.success
        if (done) likeChanges[socialId] = liked
        return done
    }
}
