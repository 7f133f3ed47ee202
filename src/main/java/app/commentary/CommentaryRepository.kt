/*
 * Handles comment writes (add, delete, flag) and blocking, and reads likes, flips and comment
 * threads through FlapService. Network calls run on Dispatchers.IO, and error results come back as
 * failure values such as FlapResult, LoadResult.Failure or LikesState.Failed. Thread loads go
 * through fetchCommentary or fetchComments, which move the requested id's groups to the front and
 * refresh related activity via ActivityRepository. toCommentaryThread then drops comments from
 * muted authors and hidden comments, sorts the rest and wraps them in a CommentTreeNode. Failures
 * when adding a comment are sent to CrashLogger with a JSON context payload.
 */
package app.commentary

import android.util.Log
import com.flipboard.data.models.Commentary
import flipboard.model.MentionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonObject
import activity.ActivityGroup
import activity.ActivityItem
import util.DeviceInfo
import network.FlapService
import logging.CrashLogger
import flipboard.util.Logger
import mapper.CommentaryMapper
import network.NetworkResult
import resource.Resource
import response.ResponseMapper
import sectionlink.findSectionLink
import serialization.json
import java.util.LinkedList

/**
 * Repository for comment reads and writes, backed by [FlapService] and [ActivityRepository].
 */
class CommentaryRepository(
    private val flapService: FlapService,
    private val activityRepository: ActivityRepository,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String?, String?) -> UsageEvent?,
    private val crashLogger: CrashLogger,
) {
    /**
     * Returns the posted comment, mapped from a fresh fetch, together with the load outcome. On
     * either failure branch, return@withContext leaves the block early, so the usage event and the
     * MentionCache eviction below only happen on success. A success with no commentId still yields
     * Done, with a null Commentary.
     */
    suspend fun addComment(
        itemId: String,
        mentionLinks: List<MentionLink>,
        socialRef: String,
        parentId: String?,
        commentItem: CommentItem,
        forceUpload: Boolean,
    ): Pair<Commentary?, LoadResult> {
        // Each mention link is serialized into its own JSON string, so the service gets a list of
        // strings rather than one JSON array.
        val mentionLinksJson = mentionLinks.map { json.encodeToString(MentionLink.serializer(), it) }

        // Declared outside withContext so the block can set it while its own return value becomes
        // the LoadResult; both are paired at the end.
        var commentary: Commentary? = null
        val loadResult = withContext(Dispatchers.IO) {
            val result = flapService.addComment(
                socialRef,
                itemId,
                mentionLinksJson,
                parentId,
                forceUpload,
            )

            when (result) {
                is NetworkResult.Error -> {
                    logCommentsFailure(
                        message = "CommentsFailure:addCommentError",
                        throwable = result.error,
                        commentItem = commentItem,
                        flapResult = ResponseMapper.flapResult(result),
                        extraMessages = mapOf(
                            "isRootComment" to (parentId == null).toString(),
                            "wasForceUpload" to forceUpload.toString(),
                            "hadMentionLinkCount" to mentionLinks.size.toString(),
                        ),
                    )
                    return@withContext LoadResult.Failure(ErrorReason.OTHER)
                }

                is NetworkResult.Success -> {
                    val commentResult = result.value
                    val commentId = commentResult.commentId
                    // The HTTP call succeeded, but the service reported failure in the body, so
                    // this is logged under a different message than the network error above.
                    if (!commentResult.success) {
                        logCommentsFailure(
                            message = "CommentsFailure:addCommentSuccess",
                            commentItem = commentItem,
                            flapResult = commentResult,
                            extraMessages = mapOf(
                                "isRootComment" to (parentId == null).toString(),
                                "wasForceUpload" to forceUpload.toString(),
                                "hadMentionLinkCount" to mentionLinks.size.toString(),
                            ),
                        )
                        return@withContext LoadResult.Failure(
                            when (commentResult.errorCode) {
                                1108 -> ErrorReason.TOXIC_COMMENT_WARNING
                                1109 -> ErrorReason.UNVERIFIED_USER
                                else -> ErrorReason.OTHER
                            },
                        )
                    }
                    commentary = if (commentId == null) {
                        null
                    } else {
                        // Fetches the stored item again instead of building one locally, then
                        // stamps it with the caller's parentId, which is null for a root comment.
                        fetchComment(commentId, commentItem.socialId)
                            ?.let(CommentaryMapper::fromActivityItem)
                            ?.also { it.parentId = parentId }
                    }
                }
            }

            // Usage reporting needs a non-null event from the injected factory; when it returns
            // null, nothing is submitted.
            val usageEvent = getCommonItemUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.comment,
                commentItem.sectionRemoteId,
                commentItem.itemId,
            )
            if (usageEvent != null) {
                usageEvent.set(UsageEvent.CommonEventData.method, commentItem.navFrom)
                // The number of mention links is recorded as the tap count.
                usageEvent.set(UsageEvent.CommonEventData.tap_count, mentionLinks.size)
                usageEvent.submit(true)
            }
            MentionCache.evict(commentItem.itemId)
            LoadResult.Done
        }

        return commentary to loadResult
    }

    /**
     * Keeps only flips whose section links resolve through findSectionLink. A failed fetch gives
     * an empty list with a Failed state.
     */
    suspend fun getFlips(currentCommentItem: CommentItem): Pair<List<Commentary>, LikesState> {
        val (commentary, likesState) = fetchFlips(currentCommentItem)
        return commentary?.commentaryItems
            ?.filterNotNull()
            ?.map(CommentaryMapper::fromItem)
            ?.filter { commentaryItem -> commentaryItem.sectionLinks?.let(::findSectionLink) != null }
            .orEmpty() to likesState
    }

    /**
     * Same flow as getFlips, but without the section-link filter, so every non-null item is
     * mapped.
     */
    suspend fun getLikes(currentCommentItem: CommentItem): Pair<List<Commentary>, LikesState> {
        val (commentary, likesState) = fetchLikes(currentCommentItem)
        return commentary?.commentaryItems
            ?.filterNotNull()
            ?.map(CommentaryMapper::fromItem)
            .orEmpty() to likesState
    }

    /**
     * Loads one page of up to 25 groups. contextItemSocialId is passed as fetchComments' parentId,
     * where it seeds the activity refresh.
     */
    suspend fun loadCommentaryThread(
        socialId: String,
        pageKey: String?,
        contextItemSocialId: String,
    ): Pair<List<CommentTreeNode>, LikesState> {
        val (groups, errorMessage) = fetchComments(socialId, pageKey, contextItemSocialId)
        return if (groups != null) {
            groups.map(::toCommentaryThread) to LikesState.Initial
        } else {
            // The failure is carried as a synthetic CommentaryResult whose message is the error
            // text from the fetch.
            emptyList<CommentTreeNode>() to LikesState.Failed(
                CommentaryResult().apply {
                    success = false
                    message = errorMessage
                },
            )
        }
    }

    /**
     * Only socialRef is sent to the block call. userId is used just to refresh that user's
     * activity after a successful block.
     */
    suspend fun block(socialRef: String, userId: String): FlapResult = withContext(Dispatchers.IO) {
        val result = flapService.block(
            listOf(socialRef),
            feedbackScope = "flipboard",
        )
        when (result) {
            is NetworkResult.Error -> {
                FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }
            }

            is NetworkResult.Success -> {
                // The activity refresh finishes before the server's result is returned, so callers
                // see refreshed activity once this returns.
                activityRepository.fetchActivity(listOf(userId))
                result.value
            }
        }
    }

    /**
     * A successful delete refreshes activity for socialRef, not for itemId.
     */
    suspend fun deleteComment(socialRef: String, itemId: String): FlapResult = withContext(Dispatchers.IO) {
        val result = flapService.deleteComment(socialRef, itemId)
        when (result) {
            is NetworkResult.Error -> {
                FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }
            }

            is NetworkResult.Success -> {
                activityRepository.fetchActivity(listOf(socialRef))
                result.value
            }
        }
    }

    suspend fun flagComment(
        commentItem: CommentItem,
        commentary: Commentary,
    ): FlapResult = withContext(Dispatchers.IO) {
        // A dedicated report section id wins over the item's section. The author's user id is sent
        // as authorAuthService only for comments whose service is "flipboard".
        val result = flapService.reportComment(
            userId = commentItem.socialId,
            sectionId = commentItem.sectionIdToReportWhenFlagged ?: commentItem.sectionRemoteId,
            itemId = commentary.itemId,
            appTag = "reportComment",
            socialId = commentary.id,
            authorAuthService = if (commentary.service == "flipboard") commentary.userId else null,
        )
        when (result) {
            is NetworkResult.Error -> {
                FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }
            }

            is NetworkResult.Success -> result.value
        }
    }

    // Refetches an item's children when fewer are present than its child count reports, then recurses into them.
    private suspend fun populateMissingChildrenComments(activityItem: ActivityItem, socialId: String): ActivityItem {
        // Example: childCount 3 with one child present triggers a refetch; childCount 0, or a full
        // child list, returns the item untouched without any network call.
        if (activityItem.childCount > 0 && activityItem.children.size != activityItem.childCount) {
            return withContext(Dispatchers.IO) {
                val network = flapService.fetchActivity(listOf(socialId), activityType = activityItem.id)
                // On success, the first returned group's items replace the children
                // already present. On failure, the item comes back unchanged.
                when (val result = ResponseMapper.api(network) { it.items }) {
                    is Resource.Success -> result.data.firstOrNull()?.let { group ->
                        activityItem.children = group.items
                    }

                    is Resource.Error -> return@withContext activityItem
                }

                // The recursion's return values are discarded because each call mutates its item's
                // children in place.
                activityItem.children.forEach { populateMissingChildrenComments(it, socialId) }
                activityItem
            }
        }
        return activityItem
    }

    /**
     * Unlike loadCommentaryThread, this takes no page key and fills in missing nested replies
     * before building the trees.
     */
    suspend fun refreshCommentaryThread(socialId: String): Pair<List<CommentTreeNode>, LikesState> {
        val (groups, errorMessage) = fetchCommentary(socialId)
        return if (groups != null) {
            groups.map(::toCommentaryThread) to LikesState.Initial
        } else {
            emptyList<CommentTreeNode>() to LikesState.Failed(
                CommentaryResult().apply {
                    success = false
                    message = errorMessage
                },
            )
        }
    }

    private fun toCommentaryThread(activityGroup: ActivityGroup): CommentTreeNode {
        // The muted list is read once per group, not once per comment.
        val mutedAuthorIds = getMutedAuthorsFunction()
        val comments = activityGroup.items
            .map(CommentaryMapper::fromActivityItem)
            .filter { commentary ->
                val keep = commentary.userId !in mutedAuthorIds && commentary.hidden != true
                if (!keep && Logger.isDebugEnabled()) {
                    Log.d(tracer.tag, "[toCommentaryThread] filtered out comment: ${commentary.id}")
                }
                keep
            }

        val sortedComments = CommentaryTree.sort(comments, activityGroup.id)
        return CommentTreeNode(
            rootId = activityGroup.id,
            targetSocialId = activityGroup.pageKey,
            comments = sortedComments,
            totalComments = if (activityGroup.pageKey != null) {
                activityRepository.getCommentCount(activityGroup.id)
            } else {
                sortedComments.size
            },
            flags = CommentaryTree.flags(sortedComments),
        ).also {
            if (Logger.isDebugEnabled()) {
                Log.d(tracer.tag, "[toCommentaryThread]\n$it")
            }
        }
    }

    /**
     * Builds a JSON object with a commentsFailure key holding extras, the optional flapError
     * fields and the optional commentItem. It then logs an IllegalStateException with that JSON as
     * context.
     */
    private fun logCommentsFailure(
        message: String,
        throwable: Throwable? = null,
        commentItem: CommentItem? = null,
        flapResult: FlapResult? = null,
        extraMessages: Map<String, String> = emptyMap(),
    ) {
        try {
            val jsonObject = buildJsonObject {
                putJsonObject("commentsFailure") {
                    putJsonObject("extras") {
                        extraMessages.forEach { (key, value) ->
                            put(key, JsonPrimitive(value))
                        }
                    }
                    if (flapResult != null) {
                        putJsonObject("flapError") {
                            put("message", JsonPrimitive(flapResult.message))
                            put("errorMessage", JsonPrimitive(flapResult.errorMessage))
                            put("code", JsonPrimitive(flapResult.code.toString()))
                        }
                    }
                    if (commentItem != null) {
                        putJsonObject("commentItem") {
                            // The serialized comment item is stored under its own socialId as the
                            // key.
                            put(commentItem.socialId, json.encodeToJsonElement<CommentItem>(commentItem))
                        }
                    }
                }
            }
            // Network exceptions get a ":NetworkException" suffix so they are logged under a
            // separate message from other failures.
            val normalizedMessage =
                if (throwable != null && ResponseMapper.isNetworkException(throwable)) {
                    "$message:NetworkException"
                } else {
                    message
                }
            crashLogger.logError(IllegalStateException(normalizedMessage, throwable), jsonObject.toString())
        } catch (e: Exception) {
            if (DeviceInfo.debug) {
                crashLogger.logError(e, "unexpected parsing error in logging comments failure")
            }
        }
    }

    companion object {
        /**
         * Its tag is used for the debug-only logs in toCommentaryThread.
         */
        private val tracer = Logger("commentary-repo")
    }

    /**
     * Picks the group whose id equals itemId, then the item inside it with the same id. On a
     * match, it refreshes activity for that item's ids that start with "activity", plus socialId.
     * It returns null on error or when there is no match.
     */
    private suspend fun fetchComment(itemId: String, socialId: String): ActivityItem? = withContext(Dispatchers.IO) {
        val network = flapService.fetchComment(itemId)
        val result = ResponseMapper.api(network) { r -> r.items }
        when (result) {
            is Resource.Success -> {
                result.data.firstOrNull { it.id == itemId }
                    ?.items
                    ?.firstOrNull { it.id == itemId }
                    ?.also { item ->
                        activityRepository.fetchActivity(
                            item.ids.filter { i -> i.startsWith("activity") } + socialId,
                        )
                    }
            }

            is Resource.Error -> null
        }
    }

    private suspend fun fetchCommentary(socialId: String): Pair<List<ActivityGroup>?, String?> =
        withContext(Dispatchers.IO) {
            val network = flapService.fetchCommentary(listOf(socialId), false)
            when (val result = ResponseMapper.api(network) { it.items }) {
                is Resource.Success -> {
                    // Filling starts at each top-level item's children, so a top-level item that
                    // is itself missing children is not refetched.
                    result.data.forEach { group ->
                        group.items.forEach { item ->
                            item.children.forEach { child -> populateMissingChildrenComments(child, socialId) }
                        }
                    }

                    // Groups for the requested social id go first, keeping their original order.
                    val groups = LinkedList<ActivityGroup>()
                    // Example: incoming groups [A, S1, B, S2], where S1 and S2 match socialId, end
                    // up as [S1, S2, A, B].
                    var targetIndex = 0
                    result.data.forEach { group ->
                        if (group.id == socialId) {
                            groups.add(targetIndex, group)
                            targetIndex += 1
                        } else {
                            groups.add(groups.size, group)
                        }
                    }

                    // The linked set drops duplicate ids and keeps socialId first in the refresh
                    // request.
                    val activityIds = linkedSetOf(socialId)
                    groups.forEach { group ->
                        activityIds += group.ids.filter { it.startsWith("activity") }
                    }
                    activityRepository.fetchActivity(activityIds)

                    groups to null
                }

                is Resource.Error -> null to result.errorInfo.message
            }
        }

    private suspend fun fetchComments(
        socialId: String,
        pageKey: String?,
        parentId: String,
    ): Pair<List<ActivityGroup>?, String?> = withContext(Dispatchers.IO) {
        // Pages are 25 items long. A null pageKey requests the first page.
        val network = flapService.fetchActivity(listOf(socialId), count = 25, pageKey = pageKey)
        when (val result = ResponseMapper.api(network) { it.items }) {
            is Resource.Success -> {
                // Groups for the requested social id go first, keeping their original order.
                val groups = LinkedList<ActivityGroup>()
                var targetIndex = 0
                result.data.forEach { group ->
                    if (group.id == socialId) {
                        groups.add(targetIndex, group)
                        targetIndex += 1
                    } else {
                        groups.add(groups.size, group)
                    }
                }

                // Here the context item's id, not socialId, leads the activity refresh set.
                val activityIds = linkedSetOf(parentId)
                groups.forEach { group ->
                    activityIds += group.ids.filter { it.startsWith("activity") }
                }
                activityRepository.fetchActivity(activityIds)

                groups to null
            }

            is Resource.Error -> null to result.errorInfo.message
        }
    }

    /**
     * Success needs both a NetworkResult.Success and a service result whose success is true; only
     * the first returned item is used. On failure, the service's own result is kept if available,
     * or else a bare result with success false.
     */
    private suspend fun fetchFlips(
        commentItem: CommentItem,
    ): Pair<CommentaryResultItem?, LikesState> {
        val network = flapService.fetchFlips(listOf(commentItem.socialId))
        return when {
            network is NetworkResult.Success && ResponseMapper.flapResult(network)?.success == true -> {
                network.value.items
                    ?.firstOrNull() to LikesState.Initial
            }

            else -> null to (
                LikesState.Failed(
                    ResponseMapper.flapResult(network) ?: FlapResult().apply { success = false },
                )
            )
        }
    }

    /**
     * Mirrors fetchFlips, calling the likes endpoint instead.
     */
    private suspend fun fetchLikes(
        commentItem: CommentItem,
    ): Pair<CommentaryResultItem?, LikesState> {
        val network = flapService.fetchLikes(listOf(commentItem.socialId))
        return when {
            network is NetworkResult.Success && ResponseMapper.flapResult(network)?.success == true -> {
                network.value.items
                    ?.firstOrNull() to LikesState.Initial
            }

            else -> null to (
                LikesState.Failed(
                    ResponseMapper.flapResult(network) ?: FlapResult().apply { success = false },
                )
            )
        }
    }
}
