/*
 * Backs a comment screen for one item: it keeps the comment tree, the comment count, a load
 * outcome and several dialog flags as Compose state or state flows, and turns user actions into
 * repository calls. Most methods read commentItem, so init must run first; init also starts the
 * first load. Each change to the tree (local insert, delete, user removal, thread replace or full
 * reload) is followed by recalculateCommentCount, and commentsTree streams the tree to the screen.
 * Repository failures are emitted into loadState as FlapSuccess wrapping the result, and
 * resetLoadState sets it back to idle. Block, delete and report work in two steps: a menu choice
 * stores the comment and raises a flag, then a confirm call acts on the stored comment.
 */
package app.commentary

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.data.FlapResult
import flipboard.core.R
import flipboard.service.ServiceManager
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import model.CommentaryMention
import user.UserRepository
import ui.ViewUtils

/**
 * App services come in as function parameters, so the view model calls login, muting, navigation
 * and usage-event creation only through these lambdas.
 */
class CommentaryViewModel(
    private val repository: CommentaryRepository,
    private val userRepository: UserRepository,
    private val activityRepository: ActivityRepository,
    private val notifyItemChanged: (String, String) -> Unit,
    private val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
    val isLoggedInToService: (String) -> Boolean,
    val loginService: (Context, String, String, (Boolean) -> Unit) -> Unit,
    val isCurrentUserEmailVerified: () -> Boolean,
    val showVerifyEmailPrompt: (Context, String, String, String, String) -> Unit,
    private val muteAuthorFunction: (String, String, String) -> Unit,
    private val getCommonItemUsageEvent: (
        eventCategory: UsageEvent.EventCategory,
        eventAction: UsageEvent.EventAction,
        itemId: String,
        sectionId: String,
    ) -> UsageEvent?,
    val communityGuidelinesUrl: () -> String,
) : ViewModel() {

    /**
     * Recomputed from the tree after each change rather than adjusted step by step.
     */
    val commentCount = MutableStateFlow(0)

    /**
     * Holds FlapIdle, or a FlapSuccess wrapping a failed or unexpected result for the screen to
     * report.
     */
    val loadState = MutableStateFlow<FlapOutcome>(FlapOutcome.FlapIdle)
    /**
     * Starts true, so the screen shows refreshing before the first load; refreshCommentary(true)
     * clears it after the load and a 250 ms pause.
     */
    private val _isRefreshing = mutableStateOf(true)

    lateinit var commentItem: CommentItem
        private set
    lateinit var displayType: EngagementTab
        private set
    private var showFullCaption: Boolean = false

    /**
     * Passed as the source to the email-verification prompt, the login flow and the section-open
     * callback.
     */
    private val source: String = "social_card"

    private val _isSubmitting = mutableStateOf(false)
    val isSubmitting: Boolean get() = _isSubmitting.value

    private val _isHiddenCommentShown = mutableStateOf(false)
    val isHiddenCommentShown: Boolean get() = _isHiddenCommentShown.value

    private val _isBlocking = mutableStateOf(false)
    val isBlocking: Boolean get() = _isBlocking.value

    private val _isReportDialogVisible = mutableStateOf(false)
    val isReportDialogVisible: Boolean get() = _isReportDialogVisible.value

    private val _isToxicWarningVisible = mutableStateOf(false)
    val isToxicWarningVisible: Boolean get() = _isToxicWarningVisible.value

    val isRefreshing: Boolean get() = _isRefreshing.value

    /**
     * Set by the overflow-menu handlers and read by blockComment, deleteSelectedComment and
     * reportSelectedComment when the user confirms.
     */
    private var pendingBlockComment: Commentary? = null
    private var commentToDelete: Commentary? = null
    private var reportedComment: Commentary? = null

    /**
     * The comment tree shown on screen; commentsTree exposes it to the UI.
     */
    private val commentsState = MutableStateFlow(emptyCommentTree())
    /**
     * The shown code stores only Done here, after a successful submit; onCommentTextChanged
     * returns it to Idle.
     */
    private val submitResult = MutableStateFlow<LoadResult>(LoadResult.Idle)

    private val _commentSubmission = mutableStateOf<CommentSubmission?>(null)
    val commentSubmission: CommentSubmission? get() = _commentSubmission.value

    // Whether the comment input holds non-blank text.
    private val _hasDraftText = mutableStateOf(false)

    val isShowingFullCaption: Boolean get() = showFullCaption

    fun setSubmitting(value: Boolean) {
        _isSubmitting.value = value
    }

    fun setHasDraftText(value: Boolean) {
        _hasDraftText.value = value
    }

    fun setHiddenCommentShown(value: Boolean) {
        _isHiddenCommentShown.value = value
    }

    fun setBlocking(value: Boolean) {
        _isBlocking.value = value
    }

    fun setReportDialogVisible(value: Boolean) {
        _isReportDialogVisible.value = value
    }

    fun setToxicWarningVisible(value: Boolean) {
        _isToxicWarningVisible.value = value
    }

    fun setRefreshing(value: Boolean) {
        _isRefreshing.value = value
    }

    fun setCommentSubmission(value: CommentSubmission?) {
        _commentSubmission.value = value
    }

    /**
     * Sums totalComments over the top-level threads: threads of 3 and 2 give 5, and an empty tree
     * gives 0.
     */
    private fun recalculateCommentCount() {
        commentCount.value = commentsState.value.repliesCollection.sumOf { it.totalComments }
    }

    // Track screen view based on display type
    fun trackCommentaryView(displayType: EngagementTab) {
        // The when is exhaustive over EngagementTab, so adding a tab forces a mapping here.
        val action = when (displayType) {
            EngagementTab.COMMENTS ->
                UsageEvent.EventAction.social_card_view
            EngagementTab.LIKES ->
                UsageEvent.EventAction.social_likes
            EngagementTab.FLIPS ->
                UsageEvent.EventAction.social_flips
        }
        // A null event from the factory means nothing is sent; otherwise nav_from is attached
        // before submitting.
        getCommonItemUsageEvent(
            UsageEvent.EventCategory.item,
            action,
            commentItem.itemId,
            commentItem.sectionRemoteId,
        )?.apply {
            set(UsageEvent.CommonEventData.nav_from, commentItem.navFrom)
            submit(true)
        }
    }

    // Track showing a hidden comment
    fun trackShowHiddenComment() {
        getCommonItemUsageEvent(
            UsageEvent.EventCategory.social,
            UsageEvent.EventAction.show_hidden_comment,
            commentItem.itemId,
            commentItem.sectionRemoteId,
        )?.submit()
    }

    fun trackToxicWarningExit(acceptedToxicWarning: Boolean) {
        UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm,
        ).apply {
            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
            // target_id is set only on accept, so a declined warning is logged without it.
            if (acceptedToxicWarning) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }
            submit()
        }
    }

    fun setLiked(socialId: String, liked: Boolean) {
        viewModelScope.launch {
            activityRepository.setLiked(socialId, liked)
        }
    }

    fun syncCurrentUser() {
        viewModelScope.launch {
            // The sync runs only while the email check reports unverified.
            if (!isCurrentUserEmailVerified()) {
                userRepository.syncCurrentUser()
            }
        }
    }

    private fun submitToxicWarningEnter() {
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm,
        ).apply {
            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
            submit()
        }
    }

    fun onCommentTextChanged(updatedText: String) {
        // Whitespace-only text counts as no draft; a stored Done goes back to Idle once the user
        // types again.
        setHasDraftText(!updatedText.isBlank())
        if (submitResult.value == LoadResult.Done) submitResult.value = LoadResult.Idle
    }

    fun resetLoadState() {
        if (loadState.value != FlapOutcome.FlapIdle) {
            // tryEmit on a MutableStateFlow does not suspend, so this can be called outside a
            // coroutine.
            loadState.tryEmit(FlapOutcome.FlapIdle)
        }
    }

    fun addComment(
        context: Context,
        mentionsString: CommentaryMention,
        shouldForceUpload: Boolean,
        onAddCommentComplete: () -> Unit,
    ) {
        viewModelScope.launch {
            // The comment is sent right away when the service needs no login or the user is
            // already logged in; otherwise login runs first.
            if (!ServiceManager.instance.requiresLogin(commentItem.service) ||
                isLoggedInToService(commentItem.service)
            ) {
                val result = addComment(mentionsString, shouldForceUpload)
                when {
                    result is LoadResult.Done -> {
                        onAddCommentComplete()
                        notifyItemChanged(commentItem.sectionRemoteId, commentItem.itemId)
                    }
                    // A toxic-warning failure needs no action here because the private overload
                    // has already shown the warning dialog; any other failure, including OTHER,
                    // gets the generic toast.
                    result is LoadResult.Failure && result.failureReason == ErrorReason.UNVERIFIED_USER -> {
                        showVerifyEmailPrompt(
                            context,
                            commentItem.itemId,
                            commentItem.sectionTitle.orEmpty(),
                            "comment",
                            source,
                        )
                    }
                    result is LoadResult.Failure && result.failureReason == ErrorReason.TOXIC_COMMENT_WARNING -> Unit
                    else -> ViewUtils.showToast(context, R.string.reply_to_error_generic)
                }
            } else {
                loginService(
                    context,
                    commentItem.service,
                    source,
                ) { success ->
                    if (success) {
                        // After a successful login the public overload runs again with
                        // shouldForceUpload true, so the login check is repeated.
                        addComment(context, mentionsString, true, onAddCommentComplete)
                    }
                }
            }
        }
    }

    /**
     * Sends the draft as a reply when commentSubmission is a Reply, using the replied-to comment's
     * id as threadId and its top-level thread from threadIdOf; otherwise the item's socialId is
     * the thread and no parent thread is passed.
     */
    private suspend fun addComment(
        mentionsString: CommentaryMention,
        shouldForceUpload: Boolean,
    ): LoadResult {
        setSubmitting(true)
        val commentToSubmit = (commentSubmission as? CommentSubmission.Reply)?.replyTo
        val threadId = commentToSubmit?.id ?: commentItem.socialId
        val (comment, result) = repository.addComment(
            mentionsString.text,
            mentionsString.mentionLinks(),
            threadId,
            commentToSubmit?.let(::threadIdOf),
            commentItem,
            shouldForceUpload,
        )
        setSubmitting(false)

        if (result == LoadResult.Done) {
            // With no comment returned there is nothing to insert, so the tree is reloaded from
            // the repository.
            if (comment == null) {
                refreshCommentary(false)
            } else {
                // Insert the returned comment locally instead of reloading the whole tree.
                commentsState.value = commentsState.value.addComment(threadId, comment)
            }

            recalculateCommentCount()
            // The submission is cleared only on success, so a failed reply keeps its reply target
            // for another try.
            setCommentSubmission(null)
            submitResult.value = result
        } else if (result is LoadResult.Failure) {
            when (result.failureReason) {
                ErrorReason.UNVERIFIED_USER, ErrorReason.OTHER -> Unit
                // The toxic warning shows the dialog and logs the enter event;
                // trackToxicWarningExit logs the matching exit.
                ErrorReason.TOXIC_COMMENT_WARNING -> {
                    setToxicWarningVisible(true)
                    submitToxicWarningEnter()
                }
            }
        }

        return result
    }

    /**
     * The tree is emptied before loading, so the screen shows no comments until the load finishes.
     */
    private suspend fun refreshCommentary(initialLoad: Boolean = false) {
        commentsState.value = emptyCommentTree()
        if (initialLoad) {
            delay(250)
            setRefreshing(true)
        }

        // Items that do not allow commenting use refreshCommentaryThread; the others load the
        // thread from the start with a null second argument.
        val (comments, state) = if (!commentItem.allowCommenting) {
            repository.refreshCommentaryThread(commentItem.socialId)
        } else {
            repository.loadCommentaryThread(
                commentItem.socialId,
                null,
                commentItem.socialId,
            )
        }
        val result = state.toOutcome()

        // The tree is replaced only when comments came back and the outcome is idle. An empty list
        // with an Initial state emits FlapIdle and leaves the tree empty, so the count becomes 0.
        if (comments.isNotEmpty() && result == FlapOutcome.FlapIdle) {
            commentsState.value = CommentTree(comments)
        } else {
            loadState.emit(result)
        }
        recalculateCommentCount()
        if (initialLoad) {
            delay(250)
            setRefreshing(false)
        }
    }

    /**
     * Must be called before any method that reads commentItem or displayType; calling it again
     * reloads the comments.
     */
    fun init(
        commentItem: CommentItem,
        showFullCaption: Boolean,
        displayType: EngagementTab,
    ) {
        this.commentItem = commentItem
        this.showFullCaption = showFullCaption
        this.displayType = displayType

        viewModelScope.launch {
            refreshCommentary(true)
        }
    }

    /**
     * The default argument is read at call time, so a plain call acts on the comment chosen
     * through onBlockSelected.
     */
    fun blockComment(commentary: Commentary? = pendingBlockComment) {
        viewModelScope.launch {
            val userId = commentary?.userId
            if (userId == null) {
                // With no user to block, a FlapSuccess wrapping an empty FlapResult is emitted and
                // the block dialog is closed.
                loadState.emit(FlapOutcome.FlapSuccess(FlapResult()))
                pendingBlockComment = null
                setBlocking(false)
                return@launch
            }

            val result = repository.block(userId, commentItem.socialId)
            if (result.success) {
                // A successful block removes every comment by that user from the local tree
                // without reloading.
                commentsState.value = commentsState.value.removeUser(userId)
                recalculateCommentCount()
            } else {
                loadState.emit(FlapOutcome.FlapSuccess(result))
            }
            // The pending comment and the blocking flag are cleared whether the block succeeded or
            // failed.
            pendingBlockComment = null
            setBlocking(false)
        }
    }

    fun reportSelectedComment() {
        viewModelScope.launch {
            // Does nothing when no comment was chosen through onReportSelected.
            val commentToReport = reportedComment ?: return@launch
            val result = repository.flagComment(commentItem, commentToReport)
            if (result.success) {
                // muteComment and blockComment each launch their own coroutine, so they run after
                // this one and are not awaited; the mute ends with a full reload.
                muteComment(commentToReport)
                blockComment(commentToReport)
                reportedComment = null
                setReportDialogVisible(false)
            } else {
                // On failure the dialog stays open and reportedComment is kept, so the report can
                // be sent again.
                loadState.emit(FlapOutcome.FlapSuccess(result))
            }
        }
    }

    fun commentsTree(): Flow<CommentTree> = channelFlow {
        // Each tree value from the state flow is passed on to the collector.
        commentsState.collect { send(it) }
    }

    fun requestDeleteComment(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        // The stored comment waits for deleteSelectedComment, which clears this flag only when the
        // delete succeeds.
        setHiddenCommentShown(true)
    }

    fun deleteSelectedComment() {
        val commentId = commentToDelete?.id
        val threadId = commentToDelete?.let(::threadIdOf)
        // A comment that is not in the current tree has no thread id, so nothing is deleted.
        if (commentId == null || threadId == null) return
        viewModelScope.launch {
            val result = repository.deleteComment(
                commentId,
                threadId,
            )
            if (result.success) {
                commentToDelete = null
                setHiddenCommentShown(false)
                commentsState.value = commentsState.value.delete(commentId, threadId)
                recalculateCommentCount()
            } else {
                loadState.emit(FlapOutcome.FlapSuccess(result))
            }
        }
    }

    /**
     * Remove is offered only for the user's own non-caption comment that has an id, Copy always,
     * and Block, Mute and Report only for a non-caption comment by someone else; a caption gets
     * only Copy.
     */
    fun getCommentActions(
        context: Context,
        isCaption: Boolean,
        selectedComment: Commentary?,
    ): List<OverflowMenuOption> {
        return buildList {
            if (!isCaption && isCurrentUserComment(selectedComment) && selectedComment?.id != null) {
                add(
                    OverflowMenuOption(OverflowMenuOptionType.REMOVE) {
                        onRemoveSelected(it)
                    },
                )
            }
            add(
                OverflowMenuOption(OverflowMenuOptionType.COPY) { onCopySelected(context, it) },
            )

            if (!isCaption && selectedComment != null && !isCurrentUserComment(selectedComment)) {
                add(
                    OverflowMenuOption(OverflowMenuOptionType.BLOCK) { onBlockSelected(it) },
                )
                add(
                    OverflowMenuOption(OverflowMenuOptionType.MUTE) { onMuteSelected(it) },
                )
                add(
                    OverflowMenuOption(OverflowMenuOptionType.REPORT) {
                        onReportSelected(it)
                    },
                )
            }
        }
    }

    private fun onReportSelected(comment: Commentary?) {
        reportedComment = comment
        setReportDialogVisible(true)
    }

    private fun onRemoveSelected(comment: Commentary?) {
        comment?.let(::requestDeleteComment)
    }

    private fun onCopySelected(context: Context, comment: Commentary?) {
        (comment?.text ?: commentItem.contextItem.captionText)?.let {
            ViewUtils.copyToClipboard(context, it)
        }
    }

    private fun onBlockSelected(comment: Commentary?) {
        pendingBlockComment = comment
        setBlocking(true)
    }

    private fun onMuteSelected(comment: Commentary?) {
        comment?.let(::muteComment)
    }

    private fun muteComment(commentary: Commentary) {
        viewModelScope.launch {
            // Nothing happens when the comment has no userId; the comment's service falls back to
            // the item's service, and the tree is reloaded after muting.
            muteAuthorFunction(commentary.service ?: commentItem.service, commentary.userId ?: return@launch, commentItem.sectionRemoteId)
            refreshCommentary(false)
        }
    }

    fun isLiked(socialId: String): Boolean = activityRepository.isLiked(socialId)

    /**
     * A null comment compares a null userId with the current user's id.
     */
    fun isCurrentUserComment(comment: Commentary?): Boolean =
        comment?.userId == userRepository.currentUserId()

    fun loadMoreSelected(threadId: String) {
        viewModelScope.launch {
            // Only a top-level thread that reports more comments is loaded; an unknown thread id
            // or a thread with no more comments does nothing.
            val childToLoad = commentsState.value.repliesCollection.find { it.threadId == threadId } ?: return@launch
            if (!childToLoad.hasMoreComments) return@launch

            // Use the child thread cursor when the nested reply has more pages.
            val (comments, state) =
                repository.loadCommentaryThread(childToLoad.threadId, childToLoad.targetSocialId, commentItem.socialId)
            val result = state.toOutcome()
            // The response is searched for the same thread. If it is missing, the outcome is
            // emitted even when idle, and the tree is left as it was.
            val c = comments.find { it.threadId == childToLoad.threadId }

            if (c != null && result == FlapOutcome.FlapIdle) {
                commentsState.value = commentsState.value.replace(threadId, c)
                recalculateCommentCount()
            } else {
                loadState.emit(result)
            }
        }
    }

    fun openSection(context: Context, validSectionLink: ValidSectionLink) {
        openSectionLink(context, validSectionLink, source)
    }


    /**
     * The screen opens on the comments tab.
     */
    private val _tab = mutableStateOf(EngagementTab.COMMENTS)

    /** The tab the comment screen shows. */
    val tab: EngagementTab get() = _tab.value

    fun setTab(value: EngagementTab) {
        _tab.value = value
    }

    /** The thread (top-level comment group) that [commentary] is listed in; null when it is not in the tree. */
    private fun threadIdOf(commentary: Commentary): String? =
        commentsState.value.repliesCollection.firstOrNull { node -> node.comments.any { it.id == commentary.id } }?.threadId

    /** A failed load becomes the outcome the screen reports; anything else is idle. */
    private fun LikesState.toOutcome(): FlapOutcome = when (this) {
        is LikesState.Failed -> FlapOutcome.FlapSuccess(flapResult)
        LikesState.Initial -> FlapOutcome.FlapIdle
    }

    /** Records the tap on a thread's "show more" button. */
    fun onLoadMoreClicked() {
        // Only records the event; loadMoreSelected does the loading.
        getCommonItemUsageEvent(
            UsageEvent.EventCategory.social,
            UsageEvent.EventAction.tap_action,
            commentItem.itemId,
            commentItem.sectionRemoteId,
        )?.submit()
    }

    /** Leaving the screen records which of its tabs was viewed. */
    fun onPause() {
        // The tab current at pause is tracked, which may differ from the displayType passed to
        // init.
        trackCommentaryView(tab)
    }
}
