/*
 * Shows the comments, likes and flips for one feed item inside a Compose bridge activity, and
 * switches between a tab's list and a new-comment editor. launcherCreate rebuilds the screen from
 * an intent made by createIntent, and init seeds four activity-scoped view models with the same
 * CommentItem plus any mentions cached for its socialId. Content crossfades between the list and
 * the editor: a reply tap stores a CommentSubmission and inserts its mention, while dismissing or
 * posting clears that state and goes back. On pause the draft's mentions are cached for the next
 * screen on the same socialId. Dialogs and error toasts follow flags and load states held in the
 * view models.
 */
package app.commentary

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.ui.util.isScrollingUp
import app.ui.util.collectFlowWithLifecycle
import comments2.CommentaryConverter
import ui.ViewUtils
import navigation.ActivityRepository as SectionIntents
import intents.IntentExtras
import app.mentions.MentionTextField
import app.mentions.MentionsViewModel as MentionViewModel
import model.CommentaryMention
import app.social.Mention
import app.ui.components.ActionTextButton
import app.ui.components.ButtonStyle
import app.compose.components.IconActionButton
import app.ui.components.PillButton
import app.ui.dialogs.ConfirmationDialog
import typography.AppTextStyles
import theme.AppTheme
import com.flipboard.composeBridge.BridgePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import com.flipboard.ui.core.R as UiR

/**
 * A BridgePresenter for one commented item. The constructor arguments are used only by init to
 * seed the view models, and they are not kept as fields.
 */
class CommentScreen(
    private val activity: ComponentActivity,
    commentItem: CommentItem,
    commentaryDisplayType: EngagementTab,
    expandCaptionOnOpen: Boolean,
) : BridgePresenter {
    /**
     * Set on every composition of composeScreen, so it follows that composition's lifetime.
     * Reading it before composeScreen has run throws UninitializedPropertyAccessException.
     */
    private lateinit var coroutineScope: CoroutineScope
    /**
     * The viewModels() delegates are lazy and scoped to the activity. They are created on first
     * access, which is the init block, and they survive configuration changes. Other code in the
     * same activity that asks for the same class gets the same instance.
     */
    private val commentaryViewModel: CommentaryViewModel by activity.viewModels()
    private val mentionViewModel: MentionViewModel by activity.viewModels()
    private val likesViewModel: LikesCommentaryViewModel by activity.viewModels()
    private val flipsViewModel: FlipsCommentaryViewModel by activity.viewModels()

    /**
     * Accessors that let the renderer and action classes reach this screen's private members and
     * state holders without those members being made public.
     */
    companion object {
        // Static reach into a screen for the renderer and action classes beside it.
        fun getActivityOf(screen: CommentScreen): ComponentActivity = screen.activity

        fun getCommentViewModelOf(screen: CommentScreen): CommentaryViewModel = screen.commentaryViewModel

        fun getMentionViewModelOf(screen: CommentScreen): MentionViewModel = screen.mentionViewModel

        // Reads a State's value. When this runs inside composition, the caller is subscribed to
        // later changes.
        fun readFocusFlag(flag: State<Boolean>): Boolean = flag.value

        // Writing a MutableState recomposes every reader of that state.
        fun writeFocusFlag(flag: MutableState<Boolean>, value: Boolean) {
            flag.value = value
        }

        // Reads the flips State passed to CommentCountRenderer, so the count reflects the list's
        // latest value.
        fun readFlipsList(flips: State<List<Commentary>>): List<Commentary> = flips.value

        /** A tapped mention opens the section its link names (see openMentionedSection). */
        fun replyToMention(screen: CommentScreen, mention: Mention, sectionLinks: List<ValidSectionLink?>?) {
            // filterNotNull drops null links. A null list stays null, and openMentionedSection
            // then returns without doing anything.
            screen.openMentionedSection(mention, sectionLinks?.filterNotNull())
        }

        fun openSectionFromLink(screen: CommentScreen, sectionLink: ValidSectionLink) {
            screen.openSection(sectionLink)
        }

        // Returns null when the intent lacks an item or a section, or when buildCommentParams
        // gives null, so the caller must handle a missing screen. The extra keys must match the
        // ones createIntent writes.
        fun launcherCreate(activity: ComponentActivity, intent: Intent): CommentScreen? {
            val item = SectionIntents.getItem(intent) ?: return null
            val section = SectionIntents.getSection(intent) ?: return null
            val isMagazineComment = intent.getBooleanExtra("extra_is_magazine_comment", false)
            // A missing navFrom extra becomes the literal "unknown" instead of failing.
            val navFrom = IntentExtras.getNavFrom(intent) ?: "unknown"
            val commentItem = CommentaryConverter.buildCommentParams(
                activity,
                item,
                section,
                isMagazineComment,
                navFrom,
            ) ?: return null
            // The tab travels as an ordinal. A missing extra picks index 0, which is the first
            // EngagementTab entry. An index outside entries throws IndexOutOfBoundsException, so
            // createIntent and this line must agree on the enum's order.
            val commentaryDisplayType =
                EngagementTab.entries[intent.getIntExtra(
                    "extra_commentary_display_type",
                    0,
                )]
            val expandCaptionOnOpen =
                intent.getBooleanExtra("extra_expand_comment_on_open", false)
            return CommentScreen(activity, commentItem, commentaryDisplayType, expandCaptionOnOpen)
        }

        // The counterpart of launcherCreate. It writes the same extra keys, with the tab as its
        // ordinal, and targets ComposeBridgeActivity with PresenterType.Commentary.
        fun createIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            commentaryDisplayType: EngagementTab,
            expandCaptionOnOpen: Boolean,
            isMagazineComment: Boolean,
            navFrom: String
        ): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.Commentary)
            intent.putExtra("extra_commentary_display_type", commentaryDisplayType.ordinal)
            intent.putExtra("extra_expand_comment_on_open", expandCaptionOnOpen)
            intent.putExtra("extra_is_magazine_comment", isMagazineComment)
            SectionIntents.putSection(intent, section)
            SectionIntents.putItem(intent, item)
            IntentExtras.putNavFrom(intent, navFrom)
            return intent
        }
    }

    /**
     * Runs once per presenter and is the first access to all four view models, so they are created
     * here. commentaryViewModel.init is called before setTab, so the tab is applied to an already
     * initialised model.
     */
    init {
        commentaryViewModel.init(commentItem, expandCaptionOnOpen, commentaryDisplayType)
        likesViewModel.loadCommentItem(commentItem)
        flipsViewModel.setCommentItem(commentItem)
        // Mentions saved under the socialId in onPause are handed back here, so a draft's
        // mentions outlive this presenter.
        val mentions = MentionCache.getMentions(commentItem.socialId)
        // Mentions cached by a previous screen's onPause for this socialId are restored before the
        // editor can open, so a draft keeps its mentions.
        mentionViewModel.setInitialMentions(commentItem.service, mentions)
        commentaryViewModel.setTab(commentaryDisplayType)
    }

    /**
     * While isRefreshing is true, this shows only the item header (with attribution and the reply
     * callback) and a spinner. Otherwise it delegates to composeTabs with the collected tree,
     * count and load state. The tree starts as emptyCommentTree() until the flow emits.
     */
    @Composable
    fun composeScreen(
        onReplyClicked: (CommentSubmission, Boolean) -> Unit,
    ) {
        coroutineScope = rememberCoroutineScope()
        val isLoading = commentaryViewModel.isRefreshing
        val commentTree by collectFlowWithLifecycle(commentaryViewModel.commentsTree())
            .collectAsState(initial = emptyCommentTree())
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        val errorState = commentaryViewModel.loadState.collectAsState().value

        if (isLoading) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(UiR.color.surface_primary)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                addCommentHeader(
                    commentaryViewModel.commentItem,
                    commentaryViewModel.isShowingFullCaption,
                    true,
                    onReplyClicked,
                )
                item {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                }
            }
        } else {
            composeTabs(Modifier.fillMaxSize(), commentTree, commentCount, errorState, onReplyClicked)
        }
    }

    /**
     * Only the comments tab receives the tree, count and error state. The likes and flips tabs
     * collect their own view models' flows.
     */
    @Composable
    fun composeTabs(
        modifier: Modifier = Modifier,
        commentTree: CommentTree,
        commentCount: Int,
        genericErrorState: FlapOutcome,
        onReplyToCommentClicked: (CommentSubmission, Boolean) -> Unit,
    ) {
        when (commentaryViewModel.tab) {
            EngagementTab.COMMENTS -> composeCommentsTab(
                modifier,
                commentTree,
                commentCount,
                genericErrorState,
                onReplyToCommentClicked,
            )
            EngagementTab.LIKES -> composeLikesTab()
            EngagementTab.FLIPS -> composeFlipsTab()
        }
    }

    /**
     * Shows the item header without attribution, the number of loaded likes, and one read-only row
     * per like.
     */
    @Composable
    fun composeLikesTab() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.isShowingFullCaption
        val likes by collectFlowWithLifecycle(likesViewModel.getCommentariesFlow())
            .collectAsState(initial = emptyList())
        val errorState = likesViewModel.getErrorState().collectAsState()
        // showError runs during composition. Clearing the likes error right after means the toast
        // is not shown again on the next recomposition.
        if (errorState.value != FlapOutcome.FlapIdle) {
            showError(errorState.value)
            likesViewModel.clearErrorState()
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                addCommentHeader(commentItem, showFullCaption, false)
                item(key = "likesCount") {
                    // The number shown is the size of the loaded list, not a server-side total.
                    Text(text = likes.size.toString(), modifier = Modifier.padding(16.dp))
                }
                // Each like must have a non-null userId, or the key lambda throws. Lazy list keys
                // must also be unique, so two likes with the same userId would throw.
                items(likes, key = { it.userId!! }) { like ->
                    engagementItem(like)
                }
            }
        }
    }

    @Composable
    fun composeFlipsTab() {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.isShowingFullCaption
        // The State is kept as well as delegated, because CommentCountRenderer takes the State
        // itself rather than a snapshot of the list.
        val flipsState = collectFlowWithLifecycle(flipsViewModel.getFlips())
            .collectAsState(initial = emptyList())
        val flips by flipsState
        val errorState = flipsViewModel.getErrorState().collectAsState()
        // Same rule as the likes tab: the flips error is toasted once and then cleared so it does
        // not repeat.
        if (errorState.value != FlapOutcome.FlapIdle) {
            showError(errorState.value)
            flipsViewModel.clearErrorState()
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                addCommentHeader(commentItem, showFullCaption, false)
                item(key = "flipsCount") {
                    with(CommentCountRenderer(flipsState)) { renderCommentCount() }
                }
                // No key is given, so rows are identified by position. An insertion shifts the
                // identity of every row after it.
                items(flips) { flip ->
                    engagementItem(flip)
                }
            }
        }
    }

    /**
     * The editor has a close button, a title, a Post pill, an optional "replying to" header, the
     * mention-aware text field and a suggestion list. It also hosts the toxic-comment dialog and
     * its own back handling.
     */
    @Composable
    fun composeCommentField(
        commentFieldValue: TextFieldValue,
        mentionsString: CommentaryMention,
        mentionSuggestions: List<Mention>,
        isSubmitting: Boolean,
        replyTarget: CommentSubmission?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // This starts false whenever the editor enters composition, even if the field already
        // holds text (for example, an inserted reply mention). Post stays disabled until the first
        // change reports non-empty text.
        var isPostEnabled by remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconActionButton(
                    Icons.Filled.Close,
                    { onDismissClicked() },
                    tint = colorResource(UiR.color.text_primary),
                )
                Text(
                    text = stringResource(R.string.new_comment),
                    modifier = Modifier.weight(1f, fill = true),
                    color = colorResource(UiR.color.text_primary),
                    textAlign = TextAlign.Center,
                    style = AppTextStyles.Title.small,
                )
                PillButton(
                    text = stringResource(R.string.post_button),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    isLoading = isSubmitting,
                    enabled = isPostEnabled,
                )
            }
            // The header names whom the comment answers: none for a new comment on an item nobody flipped.
            replyTarget?.authorName?.let {
                // Shows the target's author name with the text of the comment being answered.
                replyingToHeader(it, replyTarget.commentText)
            }
            // With no suggestions, the field takes the whole space. With suggestions, it is capped
            // at 30% of the height so the list fits below it. The focus requester is attached in
            // both cases, so the LaunchedEffect below can focus it.
            MentionTextField(
                (if (mentionSuggestions.isEmpty()) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.3f)
                }).focusRequester(focusRequester),
                mentionsString,
                commentFieldValue,
                {
                    // Any non-empty text, including only spaces, enables Post.
                    isPostEnabled = it.text.isNotEmpty()
                    onTextFieldValueChange(it)
                },
                100,
                enabled = !isSubmitting,
                placeholder = stringResource(R.string.type_your_reply),
                singleLine = false,
            )
            // The suggestion list is present only while the mention view model reports candidates.
            // Each candidate row is built by addMentionSuggestions.
            if (mentionSuggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(UiR.color.surface_secondary)),
                ) {
                    addMentionSuggestions(mentionSuggestions)
                }
            }
        }
        // Composed with the editor so the toxic-comment dialog can appear over it whenever
        // isToxicWarningVisible is set.
        composeToxicWarning()
        // The Unit key makes this run once each time the editor enters composition, so the field
        // gains focus and the keyboard on entry, not on every recomposition.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // While the editor is composed, system back takes the same path as the close button
        // instead of finishing the activity.
        BackHandler {
            onDismissClicked()
        }
    }

    /**
     * Builds one lazy list with the item header, then every comment set in order, each followed by
     * its comments and an optional load-more button. A bottom-end reply button floats over the
     * list. The dialogs and the load-state toast are composed after the list.
     */
    @Composable
    fun composeCommentsTab(
        modifier: Modifier = Modifier,
        commentTree: CommentTree,
        commentCount: Int,
        commentaryErrorState: FlapOutcome,
        onReplyToCommentClicked: (CommentSubmission, Boolean) -> Unit,
    ) {
        val commentItem = commentaryViewModel.commentItem
        val showFullCaption = commentaryViewModel.isShowingFullCaption
        val listState = rememberLazyListState()
        // This is read during composition, so the reply button's visibility follows the scroll
        // direction.
        val isScrollingUp = listState.isScrollingUp()

        Box(
            modifier = modifier.background(colorResource(UiR.color.surface_primary)),
        ) {
            LazyColumn(state = listState) {
                addCommentHeader(commentItem, showFullCaption, true, onReplyToCommentClicked)
                // The count decides between the tree and the empty message. With a count of 0, any
                // sets in the tree are not shown.
                if (commentCount > 0) {
                    commentTree.repliesCollection.forEachIndexed { index, commentSet ->
                        if (index > 0) {
                            item(key = "divider_$index") {
                                Divider()
                            }
                        }
                        // A plain substring test on the thread id. Any id containing "activity"
                        // gets an extra 8dp gap above its content.
                        if (commentSet.threadId.contains("activity")) {
                            item(key = "comment_header_$index") {
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                        // Every per-set key includes the index, so keys stay unique across sets.
                        // Keys therefore shift if sets are reordered.
                        item(key = "comment_count_$index") {
                            with(CommentContentRenderer(commentSet)) { renderContent() }
                        }
                        addComments(
                            commentItem.allowCommenting,
                            commentSet.comments,
                            onReplyToCommentClicked,
                        )
                        // The button's key includes the threadId, so two sets with the same
                        // threadId would produce a duplicate key.
                        if (commentSet.hasMoreComments) {
                            addLoadMoreButton(commentSet.threadId)
                        }
                    }
                    // Leaves room so the reply button does not cover the last comment
                    item(key = "fab_spacer") {
                        Spacer(modifier = Modifier.height(80.dp))
                    }
                } else {
                    item(key = "comment_count_empty") {
                        Text(
                            text = stringResource(R.string.no_comments_yet),
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    // The "be the first" prompt appears only when the item allows commenting. The
                    // "no comments yet" line shows either way.
                    if (commentItem.allowCommenting) {
                        item {
                            Text(
                                text = stringResource(R.string.be_first_to_comment),
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                    }
                }
            }

            // Needed to convert the 40dp slide offset into pixels for slideInVertically.
            val density = LocalDensity.current
            // The reply button needs both permission to comment and an upward scroll. It slides in
            // from 40dp lower while fading in, and fades out over 120ms when the user scrolls
            // down.
            AnimatedVisibility(
                visible = commentItem.allowCommenting && isScrollingUp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
                enter = slideInVertically(initialOffsetY = { with(density) { 40.dp.roundToPx() } }) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 120 }),
            ) {
                // The renderer reports a ReplyTarget. This wraps it into a CommentSubmission
                // against this item before handing it on, together with the missing-federation
                // flag.
                with(
                    CommentReplyButtonRenderer(commentItem) { target, missingFederation ->
                        onReplyToCommentClicked(CommentSubmission.of(target, commentItem), missingFederation)
                    },
                ) { renderReplyButton() }
            }
        }
        // These dialogs are always composed, and each one shows only while its own view model flag
        // is set.
        composeBlockUserWrapper()
        composeRemoveDialog()
        composeFlagDialog()
        // Toasts a failed commentary load and then resets the load state, so the toast appears
        // once.
        showError(commentaryErrorState)
    }

    /**
     * Adds one interactive row per comment. Every row gets its overflow actions from the view
     * model, and the like, author and mention actions receive this screen so they can reach its
     * private members through the companion.
     */
    private fun LazyListScope.addComments(
        allowCommenting: Boolean,
        comments: List<Commentary>,
        onReplyToCommentClicked: (
            submission: CommentSubmission,
            isEditMode: Boolean,
        ) -> Unit,
    ) {
        // Each comment needs a non-null id, or the key lambda throws. All sets share one
        // LazyColumn, so ids must be unique across the whole tree, not only within a set.
        items(comments, key = { it.id!! }) { comment ->
            val commentItem = commentaryViewModel.commentItem
            val unfederated = commentItem.userIsMissingFederation
            // Keyed on the comment id, so the view model's isLiked is read only when the row first
            // appears or the id changes. Later toggles live in this MutableState, which is handed
            // to CommentLikeAction.
            val liked = remember(comment.id) { mutableStateOf(commentaryViewModel.isLiked(comment.id!!)) }
            commentaryItem(
                commentary = comment,
                likedByUserAvatarURL = null,
                likedByUserAvatarPlaceholderColor = null,
                canComment = allowCommenting,
                canLike = unfederated,
                showLikeCounts = true,
                showDislikeCounts = unfederated,
                isLiked = liked.value,
                overflowOptions = commentaryViewModel.getCommentActions(activity, false, comment),
                onReplySelect = CommentReplyAction(
                    { target, missingFederation ->
                        onReplyToCommentClicked(CommentSubmission.of(target, commentItem), missingFederation)
                    },
                    comment,
                    unfederated,
                ),
                onClickLike = CommentLikeAction(unfederated, this@CommentScreen, comment, liked),
                onClickAuthor = CommentSectionLinkAction(comment, this@CommentScreen),
                onMentionSelected = CommentMentionAction(this@CommentScreen, comment),
            )
        }
    }

    /** One like or flip of the likes and flips tabs: who, when, and (for a flip) its caption. */
    @Composable
    private fun engagementItem(commentary: Commentary) {
        commentaryItem(
            commentary = commentary,
            likedByUserAvatarURL = null,
            likedByUserAvatarPlaceholderColor = null,
            canComment = false,
            canLike = false,
            showLikeCounts = false,
            showDislikeCounts = false,
            isLiked = false,
            overflowOptions = emptyList(),
            onReplySelect = {},
            onClickLike = {},
            onClickAuthor = CommentSectionLinkAction(commentary, this),
            onMentionSelected = CommentMentionAction(this, commentary),
        )
    }

    /**
     * Rows are keyed by mention name, so two suggestions with the same name would throw. Each row
     * is drawn by MentionListItems, which takes the whole list and this screen.
     */
    private fun LazyListScope.addMentionSuggestions(mentionSuggestions: List<Mention>) {
        items(mentionSuggestions.size, key = { mentionSuggestions[it].name }) { index ->
            with(MentionListItems(mentionSuggestions, this@CommentScreen)) { renderMentionItem(index) }
        }
    }

    /**
     * One button per thread that has more comments to load.
     */
    private fun LazyListScope.addLoadMoreButton(threadId: String) {
        item(key = "loadMoreCommentsButton_$threadId") {
            ActionTextButton(
                stringResource(R.string.show_more_overflow_title),
                {
                    // The view model is told a load-more was clicked before being given the thread
                    // to load, and this order is kept.
                    commentaryViewModel.onLoadMoreClicked()
                    commentaryViewModel.loadMoreSelected(threadId)
                },
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = ButtonStyle.secondary,
            )
        }
    }

    /**
     * A status item is drawn as an ordinary list item that scrolls away. Any other item becomes a
     * sticky header that stays pinned while the comments scroll. The flip attribution follows only
     * when showAttribution is true and the item has one.
     */
    @OptIn(ExperimentalFoundationApi::class)
    private fun LazyListScope.addCommentHeader(
        commentItem: CommentItem,
        showFullCaption: Boolean,
        showAttribution: Boolean,
        onOriginalItemReplyClicked: ((CommentSubmission, Boolean) -> Unit)? = null,
    ) {
        if (commentItem.contextItem.isStatus) {
            item(key = "contextStatusHeader") {
                // The initial showFullCaption is remembered once. While the header stays composed,
                // a later change to the parameter does not change what this item shows.
                val showFullText by remember { mutableStateOf(showFullCaption) }
                with(CommentItemRenderer(commentItem, !showFullText, this@CommentScreen)) { renderItem() }
            }
        } else {
            stickyHeader(key = "contextItemHeader") {
                with(CommentStickyHeaderRenderer(commentItem)) { renderStickyHeader() }
            }
        }
        // The likes and flips tabs pass false here, so the attribution and its reply entry appear
        // only on the comments tab and its loading view.
        if (showAttribution) {
            val attribution = commentItem.flipAttribution
            if (attribution != null) {
                item(key = "flipAttribution") {
                    with(
                        FlipAttributionRenderer(
                            attribution,
                            commentItem,
                            !showFullCaption,
                            this@CommentScreen,
                            onOriginalItemReplyClicked?.let { onReply ->
                                { target: ReplyTarget, missingFederation: Boolean ->
                                    onReply(CommentSubmission.of(target, commentItem), missingFederation)
                                }
                            },
                        ),
                    ) { renderAttribution() }
                }
            }
        }
    }

    /**
     * Runs during composition, so a toast fires on the composition pass that sees a FlapSuccess. A
     * null or blank message falls back to the generic error string. resetLoadState moves the
     * commentary state off this outcome so it does not fire again, and this reset happens even
     * when the likes or flips tab passes in its own error.
     */
    @Composable
    private fun showError(
        errorState: FlapOutcome,
    ) {
        when (errorState) {
            is FlapOutcome.FlapSuccess -> {
                val errorText =
                    if (errorState.flapResult.message.isNullOrBlank()) {
                        activity.getString(R.string.something_wrong_error_message)
                    } else {
                        errorState.flapResult.message
                    }
                errorText?.let { ViewUtils.showToast(activity, it) }
                commentaryViewModel.resetLoadState()
            }
            FlapOutcome.FlapIdle -> { }
        }
    }

    /**
     * Section navigation is left to the view model, which receives the activity as its context.
     */
    private fun openSection(sectionLink: ValidSectionLink) {
        activity.let { commentaryViewModel.openSection(it, sectionLink) }
    }

    /**
     * The previous target's mention must be removed from the draft before the submission is
     * dropped. Otherwise a stale mention would stay in the text after the reply target is gone.
     */
    private fun clearReplyTarget() {
        commentaryViewModel.commentSubmission?.mention?.let {
            mentionViewModel.removeMention(it)
        }
        commentaryViewModel.setCommentSubmission(null)
    }

    /**
     * Clearing first keeps at most one reply mention in the draft. Replying to A and then to B
     * leaves only B's mention, inserted by the mentionViewModel.insertMention call with true as
     * its second argument.
     */
    private fun setReplyTarget(replyTarget: CommentSubmission) {
        clearReplyTarget()
        replyTarget.mention?.let { mentionViewModel.insertMention(it, true) }
        commentaryViewModel.setCommentSubmission(replyTarget)
    }

    /**
     * The two views that Content crossfades between: the tab list and the new-comment editor.
     */
    private enum class CommentList {
        CommentList,
        NewComment
    }

    @Composable
    private fun composeFlagDialog() {
        // Confirming asks the view model to report the selected comment, and dismissing only
        // clears the flag. Which comment counts as selected is decided by the view model.
        AnimatedVisibility(commentaryViewModel.isReportDialogVisible) {
            ConfirmationDialog(
                onDismissRequest = { commentaryViewModel.setReportDialogVisible(false) },
                confirmButtonText = stringResource(R.string.flag_inappropriate),
                onConfirmClicked = { commentaryViewModel.reportSelectedComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(text = stringResource(R.string.flag_inappropriate)) },
                text = { Text(text = stringResource(R.string.flag_comment_confirm_message)) },
            )
        }
    }

    @Composable
    private fun composeRemoveDialog() {
        // Shown while isHiddenCommentShown is set. Confirming deletes the selected comment through
        // the view model.
        AnimatedVisibility(commentaryViewModel.isHiddenCommentShown) {
            ConfirmationDialog(
                onDismissRequest = { commentaryViewModel.setHiddenCommentShown(false) },
                confirmButtonText = stringResource(R.string.remove_button),
                onConfirmClicked = { commentaryViewModel.deleteSelectedComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(text = stringResource(R.string.remove_comment_confirm_title)) },
                text = { Text(text = stringResource(R.string.remove_comment_confirm_message)) },
            )
        }
    }

    @Composable
    private fun composeBlockUserWrapper() {
        // Shown while isBlocking is set. Confirming calls blockComment, and dismissing only clears
        // the flag.
        AnimatedVisibility(commentaryViewModel.isBlocking) {
            ConfirmationDialog(
                onDismissRequest = { commentaryViewModel.setBlocking(false) },
                confirmButtonText = stringResource(R.string.block_user_confirm_button),
                onConfirmClicked = { commentaryViewModel.blockComment() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = { Text(text = stringResource(R.string.block_user_confirm_title)) },
                text = { Text(text = stringResource(R.string.block_user_confirm_message)) },
            )
        }
    }

    @Composable
    private fun composeToxicWarning() {
        val focusManager = LocalFocusManager.current
        // The confirm button is labelled as edit. The dismiss button posts anyway, calling
        // addComment with true as its third argument where the editor's own Post passes false. The
        // tracking call in onDismissRequest receives the value of acceptedToxicWarning at that
        // moment.
        AnimatedVisibility(commentaryViewModel.isToxicWarningVisible) {
            var acceptedToxicWarning = remember { true }
            ConfirmationDialog(
                onDismissRequest = {
                    commentaryViewModel.trackToxicWarningExit(acceptedToxicWarning)
                    commentaryViewModel.setToxicWarningVisible(false)
                },
                confirmButtonText = stringResource(R.string.edit_button),
                dismissButtonText = stringResource(R.string.toxic_comment_confirmation_post_anyway_button),
                onDismissClicked = {
                    acceptedToxicWarning = false
                    commentaryViewModel.addComment(activity, mentionViewModel.getMentionsStringState().value, true) {
                        // After the forced post completes, focus and the draft's mentions are
                        // cleared. This callback does not change which Content view is shown.
                        focusManager.clearFocus()
                        mentionViewModel.reset()
                    }
                },
                title = { Text(text = stringResource(R.string.toxic_comment_confirmation_title)) },
                text = { Text(text = stringResource(R.string.toxic_comment_confirmation_message)) },
            )
        }
    }

    private fun openMentionedSection(
        mention: Mention,
        sectionLinks: List<ValidSectionLink>?,
    ) {
        // A mention matches a link only when the link's url equals the mention's name exactly.
        // With no links or no match, nothing opens.
        val sectionLink = sectionLinks?.find { it.url == mention.name } ?: return
        openSection(sectionLink)
    }

    /**
     * Tells the bridge that this presenter wants its content laid out with insets applied.
     */
    override fun usesContentInsets(): Boolean {
        return true
    }

    override fun getLifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            /**
             * The mentions are cached under the item's socialId before the view model's own pause
             * handling. A new presenter for the same item picks them up in init.
             */
            override fun onPause(owner: LifecycleOwner) {
                MentionCache.putMentions(
                    commentaryViewModel.commentItem.socialId,
                    mentionViewModel.getMentionsStringState().value,
                )
                commentaryViewModel.onPause()
            }

            override fun onResume(owner: LifecycleOwner) {
                // The default DefaultLifecycleObserver.onResume does nothing.
                super.onResume(owner)
            }
        }
    }

    /**
     * Everything is wrapped in AppTheme. The current view is remembered state, so it survives
     * recomposition but not the presenter being recreated.
     */
    @Composable
    override fun Content() {
        AppTheme {
            var screen by remember { mutableStateOf(CommentList.CommentList) }
            Crossfade(targetState = screen) { currentScreen ->
                when (currentScreen) {
                    // The Boolean passed with a reply is ignored here. Setting the target happens
                    // before the switch, so the editor opens with the submission and its mention
                    // already in place.
                    CommentList.CommentList -> composeScreen(
                        onReplyClicked = { replyTarget, _ ->
                            setReplyTarget(replyTarget)
                            screen = CommentList.NewComment
                        },
                    )
                    CommentList.NewComment -> {
                        // These are delegated States from the mention view model, so the editor
                        // recomposes as the text, mention string or suggestions change.
                        val commentFieldValue by mentionViewModel.getTextFieldValue()
                        val mentions by mentionViewModel.getMentionsStringState()
                        val mentionSuggestions by mentionViewModel.getMentions().collectAsState(initial = emptyList())
                        composeCommentField(
                            commentFieldValue = commentFieldValue,
                            mentionsString = mentions,
                            mentionSuggestions = mentionSuggestions,
                            isSubmitting = commentaryViewModel.isSubmitting,
                            replyTarget = commentaryViewModel.commentSubmission,
                            onTextFieldValueChange = mentionViewModel::onMentionInputTextUpdated,
                            onDismissClicked = {
                                clearReplyTarget()
                                screen = CommentList.CommentList
                            },
                            onSubmitCommentClick = {
                                commentaryViewModel.addComment(activity, mentions, false) {
                                    mentionViewModel.reset()
                                    screen = CommentList.CommentList
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
