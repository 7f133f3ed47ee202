/*
 * Turns commentary results into one flat list of typed rows for a RecyclerView, then binds each
 * row to a matching view holder. The rows are a header, an optional quoted original, comment
 * trees, overflow rows, a reply button, a thread overflow row and related magazines. rebuildItems
 * regenerates displayItems from feedItem, commentaryItems, hasComments and the two expanded sets.
 * Most click callbacks change that state and rebuild, though the hidden-comment callback edits the
 * list in place. Removal, blocking and loading more comments call the user service, and their
 * results are bound to commentsView before rebuilding or reloading.
 */
package comments

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import rxutil.applySchedulers
import extensions.format
import extensions.toSingleResult
import util.DeviceInfo.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import ui.ViewUtils
import rx.EmptyConsumer
import lifecycle.bind
import usage.UsageEventFactory
import viewholders.CommentOverflowViewHolder
import viewholders.HiddenCommentOverflowViewHolder
import viewholders.RelatedMagazinesViewHolder
import viewholders.ReplyToThreadButtonViewHolder
import viewholders.ThreadOverflowViewHolder

/**
 * The first entry of items is treated as the main conversation, and any later entries are separate
 * threads. commentaryHandler is handed to comment and reply-button holders, and fromUser is passed
 * back to commentsView.loadComments after a removal.
 */
class CommentAdapter(
    private val commentsView: CommentsView,
    context: Context,
    private val section: Section,
    item: FeedItem,
    items: List<CommentaryResult.Item<FeedItem>>,
    private var commentaryHandler: CommentaryHandler,
    private var fromUser: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentaryHeaderViewHolder.Listener, ThreadOverflowViewHolder.Listener,
    CommentOverflowViewHolder.Listener, CommentViewHolder.VoteListener, HiddenCommentOverflowViewHolder.Listener {

    companion object {
        /**
         * Used as the indentation level for hidden comments, so they render flush like top-level
         * comments.
         */
        private const val UNUSED_INDENT_PLACEHOLDER = 0
    }

    private var feedItem: FeedItem = item
    private var commentaryItems: List<CommentaryResult.Item<FeedItem>> = items
    private var headerHolder: CommentaryHeaderViewHolder? = null
    /**
     * Starts true and is only ever set to false, either when the first result has no comments or
     * when the thread overflow row is tapped; while true, only the main conversation is listed.
     */
    private var hasComments = true
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * The backing list for every adapter position; position 0 is the SponsoredPackageItem after
     * each rebuild.
     */
    private val displayItems: MutableList<ListItem> = ArrayList()
    private val flagLabel: String
    private val removeCommentLabel: String
    private val blockUserLabel: String
    /**
     * Result items whose full comment list was requested; these get no "more comments" row and may
     * show hidden comments.
     */
    private val expandedItems: MutableSet<CommentaryResult.Item<FeedItem>> = LinkedHashSet()
    private val expandedHiddenItems: MutableSet<CommentaryResult.Item<FeedItem>> = LinkedHashSet()
    /**
     * Links each commentary to its owning result item so a removed comment can be taken out of the
     * right model; entries are added but never cleared here.
     */
    private val commentToItemMap = LinkedHashMap<Commentary, CommentaryResult.Item<FeedItem>>()

    /**
     * Property initializers run in declaration order, so displayItems and the sets already exist
     * when rebuildItems runs here.
     */
    init {
        flagLabel = context.resources.getString(R.string.flag_inappropriate)
        removeCommentLabel = context.resources.getString(R.string.action_sheet_remove_comment)
        blockUserLabel = context.resources.getString(R.string.block_user_with_name)
        rebuildItems()
    }

    /**
     * Sizes the option list to what the comment allows. Copy is always present, delete adds one,
     * and a reportable comment adds block and flag. For a deletable, reportable comment the order
     * is remove 0, block 1, flag 2, copy 3. Any option not offered keeps index -1, so it can never
     * equal a clicked index.
     */
    private fun showCommentOptions(holder: CommentViewHolder): Boolean {
        var removeIndex = -1
        var blockIndex = -1
        var flagIndex = -1
        var itemCount = 1
        if (holder.comment.canDelete) {
            itemCount++
        }
        if (SocialHelper.isReportableComment(holder.comment)) {
            itemCount += 2
        }

        var currentIndex = 0
        val items = arrayOfNulls<CharSequence>(itemCount)
        if (holder.comment.canDelete) {
            removeIndex = currentIndex
            currentIndex++
            items[removeIndex] = removeCommentLabel
        }

        if (SocialHelper.isReportableComment(holder.comment)) {
            blockIndex = currentIndex++
            items[blockIndex] = format(blockUserLabel, holder.comment.authorDisplayName)
            flagIndex = currentIndex++
            items[flagIndex] = flagLabel
        }

        val copyIndex = currentIndex++
        items[copyIndex] = commentsView.resources.getString(R.string.copy_button)

        // The cast throws if the holder's context does not resolve to a FlipboardActivity.
        val activity = findActivity(holder.itemView.context) as FlipboardActivity

        // show an ActionSheet to allow the user to flag or remove the comment
        ErrorDialogBuilder().apply {
            setItems(items)
            setListener(object : AlertListener() {
                override fun onItemClick(clickedDialog: DialogFragment, index: Int) {
                    // A successful flag also blocks the comment's author.
                    if (index == flagIndex) {
                        val listener = object : SocialHelper.OnFlagCommentListener {
                            override fun onFlagged() {
                                blockUser(holder.comment)
                            }
                        }
                        SocialHelper.flagComment(holder.comment, section, feedItem, activity.supportFragmentManager, listener, commentsView)
                    } else if (index == removeIndex) {
                        // show a confirmation dialog before removing a comment
                        ErrorDialogBuilder().apply {
                            setTitle(R.string.are_you_sure)
                            setMessage(R.string.remove_comment_alert_message)
                            setPositiveButton(R.string.remove_button)
                            setNegativeButton(R.string.cancel_button)
                            setListener(object : AlertListener() {
                                override fun onPositiveClick(dialog: DialogFragment) {
                                    // Removal starts only from the confirmation dialog's positive
                                    // button.
                                    removeComment2(activity, holder)
                                }
                            })
                        }.show(activity.supportFragmentManager, "remove_comment")
                    } else if (index == blockIndex) {
                        blockUser(holder.comment)
                    } else if (index == copyIndex) {
                        ViewUtils.copyToClipboard(commentsView.context, holder.comment.text)
                    }
                }
            })
            show(activity, "comment_options")
        }
        // Always true, since the array holds at least the copy entry.
        return items.isNotEmpty()
    }

    /**
     * Appends one result item's rows in display order: quoted original, comment trees,
     * more-comments row, hidden comments, then the reply button.
     */
    private fun addResultItems(resultItem: CommentaryResult.Item<FeedItem>, isMainConversation: Boolean) {
        // add the original article to default list.
        val original = feedItem.findOriginal()
        // Only the main conversation of an attribution tweet that quotes a different original gets
        // a synthetic response comment, and retweet text is excluded.
        if (isMainConversation && feedItem.isAttributionTweet && original != feedItem && !feedItem.primaryItem.isRetweetText) {
            val commentary = Commentary()
            commentary.authorDisplayName = original.authorDisplayName
            commentary.text = original.plainText
            commentary.userid = original.userid
            commentary.dateCreated = original.dateCreated
            commentary.isResponse = true
            commentary.service = original.service
            displayItems.add(AttributionItem(commentary, feedItem))
        }

        // add all the top-level comments
        val topLevelComments = resultItem.commentary.filter {
            // Top-level rows skip non-comments, hidden comments and comments by blocked users.
            it.isComment && !it.hidden && !FlipboardManager.instance.currentUser.isUserBlocked(it.userid)
        }
        topLevelComments.forEach {
            addCommentTree(it, resultItem, 0, it)
        }

        // add an overflow item for the comments that are not loaded yet
        val totalReplies = countAllReplies(resultItem)
        val commentOverflowCount = resultItem.commentCount() - totalReplies
        // The more-comments row appears only for the "flipboard" service, only before expansion,
        // and only when something is missing.
        if ("flipboard" == feedItem.service && !expandedItems.contains(resultItem) && commentOverflowCount > 0) {
            displayItems.add(OverflowItem(resultItem, commentOverflowCount))
        }

        val hiddenItems = resultItem.commentary.filter { it.isComment && it.hidden }
        // Hidden comments surface only after expansion: first as one collapsed row, then as
        // individual rows once expandedHiddenItems holds the result item.
        if (expandedItems.contains(resultItem) && hiddenItems.isNotEmpty()) {
            if (!expandedHiddenItems.contains(resultItem)) {
                displayItems.add(HiddenCommentOverflowItem(resultItem, hiddenItems))
            } else {
                resultItem.item?.let {
                    hiddenItems.forEach { hiddenComment ->
                        displayItems.add(CommentItem(hiddenComment, it, UNUSED_INDENT_PLACEHOLDER, hiddenComment))
                    }
                }
            }
        }

        resultItem.item?.let {
            // Passes the top-level comment count, which excludes hidden and blocked comments.
            if (it.canReply && FlipboardManager.instance.currentUser.isLoggedIn) {
                displayItems.add(ReplyToThreadItem(it, topLevelComments.size, isMainConversation))
            }
        }
    }

    private fun blockUser(comment: Commentary) {
        val flapService = FlipboardManager.instance.userService
        // After the block succeeds, comments reload with null rather than fromUser.
        flapService.blockUsers(listOf(comment.userid), "flipboard")
                .toSingleResult()
                .applySchedulers()
                .bind(commentsView)
                .doOnComplete {
                    // Reload comments upon successful blocking.
                    commentsView.loadComments(null)
                }
                .subscribe(EmptyConsumer())
    }

    /**
     * Reads only the first result item and turns each share that carries a magazine section link
     * into a Magazine; returns an empty list when there are no results.
     */
    private fun getShareMagazines(): List<Magazine> {
        var items: List<CommentaryResult.Item<FeedItem>> = mutableListOf()
        if (commentaryItems.isNotEmpty()) {
            items = commentaryItems
        }
        return if (items.isNotEmpty()) {
            items.first().commentary.filter { it.isShare() }
                    .mapNotNull { it.findMagazineSectionLink()?.let { Magazine(it) } }
                    .toList()
        } else emptyList()
    }

    private fun removeComment2(activity: FlipboardActivity, holder: CommentViewHolder) {
        val item = feedItem
        // The holder shows its removing state until the request fails or succeeds.
        holder.setRemoving(true)
        val service = FlipboardManager.instance.userService.service
        service.deleteReply(holder.comment.id, item.socialActivityId)
                .toSingleResult()
                .applySchedulers()
                .bind(commentsView)
                .doOnError {
                    // On failure the removing state is reverted and a short error toast names the
                    // remove action.
                    holder.setRemoving(false)
                    val errorTitle = activity.getString(
                            R.string.social_error_short_title_format,
                            activity.getString(R.string.remove_button))
                    ViewUtils.showToast(activity, errorTitle)
                }
                .doOnNext {
                    // Remove Comment from model.
                    commentToItemMap[holder.comment]?.removeComment(holder.comment)

                    // rebuild list to bind this event
                    rebuildItems()
                    notifyDataSetChanged()

                    // Reload comments upon removing a comment.
                    commentsView.loadComments(fromUser)
                }
                .subscribe(EmptyConsumer())
    }

    /**
     * Rebuilds displayItems without notifying the RecyclerView, so the change appears only after
     * the caller issues a notify.
     */
    fun updateFeedItem(feedItem: FeedItem, resultItemList: List<CommentaryResult.Item<FeedItem>>, fromUser: String?) {
        this.feedItem = feedItem
        this.commentaryItems = resultItemList
        this.fromUser = fromUser

        rebuildItems()
    }

    /**
     * Replaces the result item's commentary in place with the loaded list minus blocked authors.
     * Marking it expanded then drops its more-comments row on rebuild.
     */
    fun showOverflowComments(resultItem: CommentaryResult.Item<FeedItem>, list: List<Commentary>) {
        val unblockedComments = list.filter { !FlipboardManager.instance.currentUser.isUserBlocked(it.userid) }
        resultItem.commentary.clear()
        resultItem.commentary.addAll(unblockedComments)

        expandedItems.add(resultItem)

        rebuildItems()
        notifyDataSetChanged()
    }

    /**
     * Dispatches on the row's class. Each cast relies on onCreateViewHolder having built the
     * holder class for that row's view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val o = displayItems[position]
        if (o is SponsoredPackageItem) {
            (holder as CommentaryHeaderViewHolder).bind(o.section, o.feedItem)
        } else if (o is GlobalHeaderItem) {
            (holder as CommentaryHeaderViewHolder).bindGlobalHeader(o.commentaryResultItem)
        } else if (o is AttributionItem) {
            val newHolder = holder as CommentViewHolder
            newHolder.bind(o.commentary, o.feedItem, o.indentationLevel)
            // Reassigned on every bind because holders are recycled and the lambda must target the
            // current comment.
            newHolder.onMoreClick = {
                showCommentOptions(newHolder)
            }
        } else if (o is ReplyToThreadItem) {
            (holder as ReplyToThreadButtonViewHolder).bind(o.feedItem, commentaryHandler, o.count, o.isMainConversation)
        } else if (o is ThreadOverflowItem) {
            (holder as ThreadOverflowViewHolder).bind(o.count)
        } else if (o is CommentItem) {
            val newHolder = holder as CommentViewHolder
            newHolder.bind(o.displayComment, o.feedItem, o.indentationLevel, o.replyComment)
            newHolder.onMoreClick = {
                showCommentOptions(newHolder)
            }
        } else if (o is OverflowItem) {
            (holder as CommentOverflowViewHolder).bind(o.resultItem, o.overflowCount)
        } else if (o is HiddenCommentOverflowItem) {
            (holder as HiddenCommentOverflowViewHolder).bind(o)
        } else if (o is RelatedMagazinesItem) {
            (holder as RelatedMagazinesViewHolder).bind(o.magazines, section, feedItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the enum ordinal produced by getItemViewType, so this lookup reverses it.
        val type = ViewType.entries[viewType]
        // An exhaustive when over the enum fails to compile if a new view type lacks a holder.
        return when (type) {
            ViewType.LOCAL_COMMENTARY_HEADER, ViewType.GLOBAL_COMMENTARY_HEADER ->
                CommentaryHeaderViewHolder(this,
                    layoutInflater.inflate(R.layout.commentary_viewholder_header, parent, false))

            ViewType.COMMENT, ViewType.QUOTE ->
                CommentViewHolder(commentaryHandler, this,
                    layoutInflater.inflate(R.layout.commentary_viewholder_comment, parent, false))

            ViewType.COMMENT_OVERFLOW ->
                CommentOverflowViewHolder(this,
                    layoutInflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false))

            ViewType.REPLY_TO_THREAD_BUTTON ->
                ReplyToThreadButtonViewHolder(parent.context,
                    layoutInflater.inflate(R.layout.commentary_viewholder_reply_to_thread_button, parent, false))

            ViewType.THREAD_OVERFLOW ->
                ThreadOverflowViewHolder(this,
                    layoutInflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false))

            ViewType.HIDDEN_COMMENT_OVERFLOW ->
                HiddenCommentOverflowViewHolder(this,
                    layoutInflater.inflate(HiddenCommentOverflowViewHolder.layoutRes(), parent, false))

            ViewType.RELATED_MAGAZINES ->
                RelatedMagazinesViewHolder(layoutInflater.inflate(R.layout.commentary_viewholder_related_magazines, parent, false))
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // Position 0 is the header row, so the cast holds. A holder without a position (-1) is
        // ignored.
        if (holder.adapterPosition == 0) {
            headerHolder = holder as CommentaryHeaderViewHolder
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder.adapterPosition == 0) {
            // Clearing the holder on detach keeps refreshHeader from touching a view that is off
            // screen.
            headerHolder = null
        }
    }

    override fun onThreadOverflowClick() {
        // Show the other threads as well and rebuild the list
        hasComments = false
        rebuildItems()
        notifyDataSetChanged()
        UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.method, "tap_comment_thread_overflow")
                .submit()
    }

    override fun onShareClick(activity: FlipboardActivity, liked: Boolean) {
        SocialHelper.likeUnlike(feedItem, activity, section, "social_card")
    }

    override fun onVote(activity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, voteAction: String) {
        // A failed vote is only logged; a successful one records usage and then updates the
        // comment's vote state in place.
        SocialHelper.voteOnComment(comment, activity, vote, {
            // Vote failed
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "failed to vote on comment " + comment.id)
            }
        }) {
            UsageEventFactory.create(UsageEvent.EventCategory.social, UsageEvent.EventAction.vote_comment, section, feedItem, null)
                    .set(UsageEvent.CommonEventData.method, voteAction).submit()
            // Vote succeeded
            comment.userVoteState = vote
        }
    }

    override fun onCommentOverflowClick(commentOverflowHolder: CommentOverflowViewHolder) {
        // Does nothing unless the holder has a result item with a feed item.
        commentOverflowHolder.resultItem?.let { resultItem ->
            resultItem.item?.let { item ->
                expandedItems.add(resultItem)

                commentOverflowHolder.progressView.visibility = View.VISIBLE
                val service = FlipboardManager.instance.userService.service
                // Only the first result item's commentary from the response is used. The progress
                // view is hidden in doFinally whether or not the request succeeds.
                service.getComments(item.id)
                        .toSingleResult()
                        .applySchedulers()
                        .bind(commentsView)
                        .doOnNext { commentaryResult ->
                            commentaryResult.items.firstOrNull()?.commentary?.let { overflowComments ->
                                showOverflowComments(resultItem, overflowComments)
                            }
                        }
                        .doFinally { commentOverflowHolder.progressView.visibility = View.GONE }
                        .subscribe(EmptyConsumer())
            }
        }
    }

    fun getFeedItemDate(): Long {
        // Returns 0 when the caption is hidden or the text is null or empty; otherwise returns the
        // item's creation time.
        return if (feedItem.hideCaptionInAttribution || feedItem.plainText.isNullOrEmpty()) 0L else feedItem.dateCreated
    }

    /**
     * Splices the hidden comments in place of the collapsed row instead of rebuilding. Recording
     * the item in expandedHiddenItems keeps later rebuilds expanded.
     */
    override fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem) {
        val resultItem = hiddenCommentOverflow.resultItem
        expandedHiddenItems.add(resultItem)
        // The index is taken before removal so the comments take the row's slot; for example, a
        // row at 7 with 3 comments becomes rows 7, 8 and 9.
        val index = displayItems.indexOf(hiddenCommentOverflow)
        displayItems.remove(hiddenCommentOverflow)
        notifyItemRemoved(index)
        val hiddenComments = hiddenCommentOverflow.comments
        resultItem.item?.let {
            displayItems.addAll(index, hiddenComments.map { hiddenComment ->
                CommentItem(hiddenComment, it, UNUSED_INDENT_PLACEHOLDER, hiddenComment) })
        }
        val itemsAdded = hiddenComments.size
        notifyItemRangeInserted(index, itemsAdded)
        UsageEventFactory.create(UsageEvent.EventCategory.social, UsageEvent.EventAction.show_hidden_comment, section, feedItem, null)
            .set(UsageEvent.CommonEventData.number_items, itemsAdded)
            .submit()
    }

    /**
     * Scans from the end, so the user's last comment wins. The match is by display name against
     * the "flipboard" account, and -1 means no account or no match.
     */
    fun findUserCommentPosition(): Int {
        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
        if (account != null) {
            for (i in displayItems.indices.reversed()) {
                val item = displayItems[i]
                if (item is CommentItem && item.displayComment.authorDisplayName == account.name) {
                    return i
                }
            }
        }
        return -1
    }

    override fun getItemCount(): Int {
        return displayItems.size
    }

    /**
     * Ids equal positions, so they identify slots rather than particular comments.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Does nothing while the header holder is not attached.
     */
    fun refreshHeader() = headerHolder?.refresh()

    override fun getItemViewType(position: Int) = displayItems[position].viewType.ordinal

    /**
     * Returns the last comment row whose feed item equals the argument, or -1 if none does.
     */
    fun findItemPosition(feedItem: FeedItem): Int {
        for (i in displayItems.indices.reversed()) {
            val item = displayItems[i]
            if (item is CommentItem && item.feedItem == feedItem) {
                return i
            }
        }
        return -1
    }

    /**
     * Counts the comment itself plus all nested comment replies at any depth, skipping non-comment
     * referrers. For example, A with replies B and C, where B has reply D, gives 1 + 2 + 1 = 4.
     */
    private fun countReplies(comment: Commentary): Int {
        return 1 + (comment.referredByItems?.filter { it.isComment }?.sumOf { countReplies(it) } ?: 0)
    }

    /**
     * Covers every comment in the result item, including hidden ones and those by blocked users.
     */
    private fun countAllReplies(resultItem: CommentaryResult.Item<FeedItem>): Int {
        return resultItem.commentary.filter { it.isComment }.sumOf { countReplies(it) }
    }

    /**
     * Adds a row and a map entry for the comment, then recurses into its replies without the
     * filters used for top-level comments.
     */
    private fun addCommentTree(displayComment: Commentary, resultItem: CommentaryResult.Item<FeedItem>, indentationLevel: Int, topLevelComment: Commentary) {
        val item = resultItem.item
        if (item != null) {
            // A row is added only when the result item has a feed item, but the map entry is
            // always recorded.
            displayItems.add(CommentItem(displayComment, item, indentationLevel, topLevelComment))
        }
        commentToItemMap[displayComment] = resultItem

        // if the depth of the tree is too high, don't show indefinitely
        if (indentationLevel <= 1) {
            displayComment.referredByItems?.forEach { referredBy ->
                val newIndentationLevel = indentationLevel + 1
                // Level-1 rows carry the top-level comment as their reply comment, while level-2
                // rows carry themselves. For example, A (0) → B (1, A) → D (2, D).
                val referredToComment = if (newIndentationLevel == 1) topLevelComment else referredBy
                addCommentTree(referredBy, resultItem, newIndentationLevel, referredToComment)
            }
        }
    }

    private fun rebuildItems() {
        displayItems.clear()
        // The header row is added even when there are no results, leaving a single row.
        displayItems.add(SponsoredPackageItem(section, feedItem))

        if (commentaryItems.isEmpty()) {
            return
        }
        commentaryItems.forEach {
            if (it.item == null) {
                // Missing result items inherit the current feed item so comment rows and the reply
                // button have one to bind.
                it.item = feedItem
            }
            it.commentary.forEach { commentary -> commentToItemMap[commentary] = it }
        }

        if (!commentaryItems.first().commentary.any { it.isComment }) {
            hasComments = false
        }

        // The main conversation is always listed; other threads are listed, each after a global
        // header, only once hasComments is false.
        commentaryItems.forEachIndexed { index, item ->
            if (index == 0) {
                addResultItems(item, true)
            } else if (!hasComments) {
                displayItems.add(GlobalHeaderItem(item))
                addResultItems(item, false)
            }
        }

        if (hasComments && commentaryItems.size > 1) {
            // Offers the remaining threads, for example 2 when there are 3 results. A usage event
            // is submitted on every rebuild that shows this row.
            displayItems.add(ThreadOverflowItem(commentaryItems.size - 1))
            UsageEvent.create(UsageEvent.EventAction.social_card_view, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.method, "display_comment_thread_overflow")
                    .submit()
        }

        // Related magazines, when any exist, are always the last row.
        getShareMagazines().takeIf { it.isNotEmpty() }?.run { displayItems.add(RelatedMagazinesItem(this)) }
    }
}
