/*
 * Shows the comments for one feed item in a RecyclerView, with an optional preview of the item
 * above them and a busy indicator while loading. `show` stores the section, the item's primary
 * item and the handler, registers this view as that item's observer, picks a config service and
 * calls `reload`. `reload` makes sure an adapter exists and calls `loadComments`, which fetches
 * the commentary and either builds the adapter or updates it. When the item reports changed
 * commentary, `onCommentaryChanged` collects the newer comments, scrolls to a just-posted comment
 * if one is pending, and refreshes the adapter header. The companion's comment cache is one slot
 * shared by every instance.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import comments.CommentAdapter
import comments.CommentaryHandler
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import Lb.a_2
import ob.c_2
import pb.l_2
import io.reactivex.rxjava3.core.ObservableSource
import lifecycle.LifecycleBinder
import rxutil.NoOpObserver
import rxutil.prepare
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.disposables.Disposable

/**
 * IMPORTANT: [show] *must* be called before [reload] or [loadComments].
 */
class CommentsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {

    val commentaryRecyclerView: RecyclerView by bindView<RecyclerView>(R.id.comments_list)
    val loadingIndicator: FLBusyView by bindView<FLBusyView>(R.id.comments_progress)
    val preview: SocialItemPreview by bindView<SocialItemPreview>(R.id.comments_preview)

    private var configService: ConfigService? = null
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var commentaryHandler: CommentaryHandler
    private var adapter: CommentAdapter? = null
    /**
     * The layout manager is chosen once, at construction, and attached in `onFinishInflate`; the
     * `isInEditMode` check keeps the layout preview from reading `FlipboardManager`.
     */
    private val layoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet)
        FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
    else
        LinearLayoutManager(context, RecyclerView.VERTICAL, false)

    /**
     * Set by `reload` when it follows a new comment; consumed and cleared by the consumer in
     * `onCommentaryChanged` once it has scrolled.
     */
    private var isNewCommentPending: Boolean = false

    fun show(section: Section, item: FeedItem, fromUser: String?, commentaryHandler: CommentaryHandler, showPreview: Boolean) {
        this.section = section
        // The primary item, not the passed item, is the one observed, fetched and given to the
        // adapter; the preview below still binds the passed item.
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler

        // Paired with `removeObserver` in `onDetachedFromWindow`, which relies on `show` having
        // set `item`.
        this.item.addObserver(this)

        // set up the configService based on the primary FeedItem's service (this is so we get the
        // newestCommentsFirst attribute of that service)
        configService = if (this.item.hasSocialContext() || this.item.isGoogleReaderItem()) {
            FlipboardManager.instance.getConfigService(this.item.service)
        } else {
            FlipboardManager.instance.getConfigService("flipboard")
        }

        // `isStatus` is read from the passed item, not from the primary item.
        if (showPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.bind(item)
        } else {
            preview.visibility = View.GONE
        }

        reload(false, fromUser)
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Until `reload` has created an adapter there is nothing to update, so the change is
        // ignored.
        val commentAdapter = adapter ?: return
        // The adapter's date is the cutoff: only comments created strictly after it pass
        // `NewerCommentFilter`.
        val lastDate = commentAdapter.getFeedItemDate()

        // collect the comments newer than lastDate from the item and its cross posts
        val items = mutableListOf<FeedItem>()
        // The changed item and each of its cross posts contribute their commentary through
        // `CommentaryExtractor`.
        items.add(item)
        item.crossPosts?.run {
            items.addAll(this)
        }
        l_2.W(items)
                .prepare()
                .O(CommentaryExtractor)
                .L(NewerCommentFilter(lastDate))
                .N0(Comparator { comment, otherComment ->
                    val diff = comment.dateCreated - otherComment.dateCreated
                    // This is read on every comparison; with no config service the order is oldest
                    // first.
                    val isNewestFirst = configService?.newestCommentsFirst ?: false

                    // Uses the sign of the Long difference rather than `diff.toInt()`, which would
                    // wrap for gaps such as 5_000_000_000 ms. For dates 200 and 100 the result is
                    // 1, which becomes -1 when newest first, so the newer comment sorts ahead.
                    val result = if (diff > 0) 1 else if(diff != 0L) -1 else 0
                    return@Comparator result * if (isNewestFirst) -1 else 1
                })
                .j(c_2.e())
                .g(Consumer<List<Commentary>> {
                    // The scroll target is the reply item's position if there is one. Otherwise it
                    // is the row after the user's comment; a result of -1 is coerced to 0, giving
                    // position 1.
                    if (isNewCommentPending) {
                        val replyItem = commentaryHandler.replyItem
                        val position = if (replyItem != null) {
                            commentAdapter.findItemPosition(replyItem)
                        } else {
                            commentAdapter.findUserCommentPosition().coerceAtLeast(0) + 1
                        }
                        commentaryRecyclerView.smoothScrollToPosition(position)
                        // Cleared so that later commentary changes don't scroll again.
                        isNewCommentPending = false
                    }
                })
                .d { loadingIndicator.visibility = View.GONE }
                .c(LifecycleBinder.bind(this))
                .a(NoOpObserver())

        // Called directly in this method, whatever the consumer above does.
        commentAdapter.refreshHeader()
    }

    override fun onDetachedFromWindow() {
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun loadComments(fromUser: String?) {
        // The indicator is shown by the subscribe consumer and hidden on both result and error.
        // The first result builds the adapter and later ones update it.
        FlipboardManager.instance.userService.fetchCommentary(item)
                .l(a_2.b())
                .i(ValidItemFilter)
                .j(c_2.e())
                .f(Consumer<Disposable> { loadingIndicator.visibility = View.VISIBLE })
                .g(Consumer<List<CommentaryResult.Item<FeedItem>>> {
                    loadingIndicator.visibility = View.GONE
                    // `reload` normally creates the adapter first; this branch covers a
                    // `loadComments` call that comes before any adapter exists.
                    if (adapter == null) {
                        adapter = CommentAdapter(this, context, section, item, it, commentaryHandler, fromUser)
                    } else {
                        adapter?.updateFeedItem(item, it, fromUser)
                    }

                    // The adapter is set on the list after every result, whether it was created or
                    // updated.
                    commentaryRecyclerView.adapter = adapter
                })
                .e(Consumer<Throwable> { loadingIndicator.visibility = View.GONE })
                .c(LifecycleBinder.bind(this))
                .a(NoOpObserver())
    }

    /**
     * Index 0 is kept even when its item is null. For example, [A(null), B(x), C(null)] becomes
     * [A, B].
     */
    private object ValidItemFilter : Function<List<CommentaryResult.Item<FeedItem>>, List<CommentaryResult.Item<FeedItem>>> {
        override fun apply(items: List<CommentaryResult.Item<FeedItem>>): List<CommentaryResult.Item<FeedItem>> {
            val results = mutableListOf<CommentaryResult.Item<FeedItem>>()
            items.forEachIndexed { i, item ->
                // keep the first entry and every entry that has an item
                if (i == 0 || item.item != null) {
                    results.add(item)
                }
            }
            return results
        }
    }

    fun reload(wasForNewComment: Boolean, fromUser: String?) {
        // Checks the list's adapter rather than the field. An empty adapter is installed so the
        // list has one, and `onCommentaryChanged` can work, before the fetch returns.
        if (commentaryRecyclerView.adapter == null) {
            adapter = CommentAdapter(this, context, section, item, listOf(), commentaryHandler, fromUser)
            commentaryRecyclerView.adapter = adapter
        }
        isNewCommentPending = wasForNewComment
        loadComments(fromUser)
    }

    fun setPreviewClickListener(listener: OnClickListener) {
        preview.setOnClickListener(listener)
    }

    /**
     * Drops any commentary that is not a comment, and any comment dated exactly at the cutoff,
     * because the comparison is strict.
     */
    private class NewerCommentFilter(private val timestamp: Long) : Predicate<Commentary> {
        override fun test(commentary: Commentary): Boolean {
            return commentary.isComment && commentary.dateCreated > timestamp
        }
    }

    /**
     * Turns each feed item into a source of that item's own commentary entries, passed through
     * `l_2.W`.
     */
    private object CommentaryExtractor : Function<FeedItem, ObservableSource<out Commentary>> {
        override fun apply(feedItem: FeedItem): ObservableSource<out Commentary> {
            return l_2.W(feedItem.commentary.commentary)
        }
    }

    class CachedComment(
            /**
             * The social card that is replied to.
             */
            val socialCardItem: FeedItem,
            val comment: CharSequence,
            /**
             * If not null, then this item was a comment on a social item, and this value is the
             * [FeedItem] that was replied to.
             */
            val itemReplyingTo: FeedItem?)

    companion object {

        /**
         * One slot for all instances; each assignment replaces the previous cached comment.
         */
        private var cache: CachedComment? = null

        @JvmStatic
        var commentCache: CachedComment?
            get() = cache
            set(commentCache) {
                cache = commentCache
            }
    }
}
