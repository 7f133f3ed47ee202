/*
 * Binds one Commentary into a comment row: the author name and avatar, the body with section
 * links, the timestamp, a service icon, the reply/more action text and the two vote toggles. The
 * click listeners are set once in init and read the holder's current fields, so bind must run
 * before any tap, since comment and replyItem are lateinit. A vote tap updates both toggles and
 * the action text locally, then reports to VoteListener. The reply span points CommentaryHandler
 * at a reply target. setRemoving swaps the actions row for a busy indicator while a delete is
 * pending.
 */
package comments

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.SpanBuilder
import ui.ViewUtils
import time.TimeUtils
import util.DeviceInfo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.AuthorTextBuilder
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.Commentary
import flipboard.model.Commentary.CommentVote.DOWN
import flipboard.model.Commentary.CommentVote.NONE
import flipboard.model.Commentary.CommentVote.UP
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import flipboard.util.SocialHelper

/**
 * commentaryHandler is shared with the reply span, which sets reply targets on it and edits its
 * commentInput mentions.
 */
class CommentViewHolder(
    val commentaryHandler: CommentaryHandler,
    private val onVoteListener: VoteListener,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    private val avatarImageView: ImageView by bindView(R.id.comment_avatar)
    private val usernameTextView: TextView by bindView(R.id.comment_name)
    private val commentBodyTextView: TextView by bindView(R.id.comment_body)
    private val commentActionsTextView: TextView by bindView(R.id.comment_stats)
    private val timestampTextView: TextView by bindView(R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(R.id.comment_service_icon)
    private val commentActionsView: View by bindView(R.id.comment_actions_layout)
    private val commentRemovingStatusView: View by bindView(R.id.comment_removing_status_layout)
    private val commentRemovingProgressView: FLBusyView by bindView(R.id.comment_removing_progress)

    private val replyLabel: String by bindString(R.string.reply_button)
    private val tagsSeparator: String by bindString(R.string.list_tags_separator)
    private val moreLabel: String by bindString(R.string.more_button)
    private val upvotedLabel: String by bindString(R.string.upvoted_label)
    private val downvotedLabel: String by bindString(R.string.downvoted_label)

    private val avatarSize: Int by bindDimen(R.dimen.content_drawer_notification_avatar)
    private val marginLarge: Int by bindDimen(R.dimen.comments_view_margin_large)
    /**
     * Added once per indentation level on top of marginLarge; see getIndentPadding.
     */
    private val marginIndent: Int by bindDimen(R.dimen.comments_view_margin_indent)

    private val context = itemView.context

    /**
     * Read by the author, vote and reply handlers; a tap before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    /**
     * Used as the reply target only when indentationLevel is 1; see the reply span in
     * buildActionsText.
     */
    private var replyComment: Commentary? = null
    var indentationLevel = 0
        private set
    private lateinit var replyItem: FeedItem

    /**
     * Invoked by the "more" span; while null, tapping it does nothing.
     */
    var onMoreClick: (() -> Unit)? = null

    interface VoteListener {
        /**
         * voteAction is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote",
         * matching the toggle that was tapped and its new checked state.
         */
        fun onVote(activity: FlipboardActivity, comment: Commentary, vote: Commentary.CommentVote, voteAction: String)
    }

    init {
        // SRC_IN replaces the spinner's own colours with brand_red while keeping its shape.
        commentRemovingProgressView.indeterminateDrawable.setColorFilter(
            PorterDuffColorFilter(ViewUtils.getColor(context, R.color.brand_red), PorterDuff.Mode.SRC_IN)
        )

        // One listener serves both the name and the avatar, so both open the same author section.
        val onClickListener = View.OnClickListener {
            openAuthorSection(this, itemView, it)
        }
        usernameTextView.setOnClickListener(onClickListener)
        avatarImageView.setOnClickListener(onClickListener)

        // If no FlipboardActivity can be found from the context, the tap is ignored. Logged-out
        // users only get the login prompt and the toggles stay unchanged.
        upvoteToggle.setOnClickListener { v ->
            val flipboardActivity = DeviceInfo.findActivity(itemView.context) as? FlipboardActivity
            if (flipboardActivity != null) {
                if (SocialHelper.isLoggedInFlipboardComment(comment)) {
                    // Unchecking the other toggle first keeps at most one vote checked. Example:
                    // from DOWN, tapping up leaves up checked, so the vote is UP with "upvote". A
                    // second tap gives NONE with "cancel_upvote".
                    downvoteToggle.isChecked = false
                    upvoteToggle.isChecked = !upvoteToggle.isChecked
                    val vote = if (upvoteToggle.isChecked) UP else NONE
                    // The label is rebuilt right away so the row shows the new vote before the
                    // listener finishes. This code does not write comment.commentVoteState.
                    commentActionsTextView.text = buildVoteText(vote)
                    onVoteListener.onVote(
                        activity = flipboardActivity,
                        comment = comment,
                        vote = vote,
                        voteAction = if (upvoteToggle.isChecked) "upvote" else "cancel_upvote"
                    )
                } else {
                    SocialHelper.showVoteLoginPrompt(flipboardActivity)
                }
            }
        }

        // Mirrors the upvote handler with the roles of the two toggles swapped.
        downvoteToggle.setOnClickListener { v ->
            val flipboardActivity = DeviceInfo.findActivity(itemView.context) as? FlipboardActivity
            if (flipboardActivity != null) {
                if (SocialHelper.isLoggedInFlipboardComment(comment)) {
                    upvoteToggle.isChecked = false
                    downvoteToggle.isChecked = !downvoteToggle.isChecked
                    val vote = if (downvoteToggle.isChecked) DOWN else NONE
                    commentActionsTextView.text = buildVoteText(vote)
                    onVoteListener.onVote(
                        activity = flipboardActivity,
                        comment = comment,
                        vote = vote,
                        voteAction = if (downvoteToggle.isChecked) "downvote" else "cancel_downvote"
                    )
                } else {
                    SocialHelper.showVoteLoginPrompt(flipboardActivity)
                }
            }
        }
    }

    /**
     * Adds a separator and the bold upvotedLabel or downvotedLabel after the action text. For NONE
     * it returns only the action text.
     */
    private fun buildVoteText(vote: Commentary.CommentVote): SpannableStringBuilder {
        var result = buildActionsText()
        if (vote != NONE) {
            result.append(tagsSeparator)
            // appendTypeface's return value is assigned back to result, so later appends act on
            // the builder it returned.
            result = SpanBuilder.appendTypeface(
                result, if (vote == UP) upvotedLabel else downvotedLabel,
                FlipboardManager.instance.boldTypeface
            )
        }
        return result
    }

    /**
     * Only the author and body views fade to 0.4. The actions row and the vote toggles keep full
     * opacity, so hidden comments stay votable.
     */
    private fun applyHiddenAlpha(isHidden: Boolean) {
        val hiddenAlpha = if (isHidden) 0.4f else 1.0f
        avatarImageView.alpha = hiddenAlpha
        timestampTextView.alpha = hiddenAlpha
        usernameTextView.alpha = hiddenAlpha
        commentBodyTextView.alpha = hiddenAlpha
    }

    /**
     * Both toggles are derived from the one vote, so NONE clears both.
     */
    private fun updateVoteState(commentVote: Commentary.CommentVote) {
        upvoteToggle.isChecked = commentVote == UP
        downvoteToggle.isChecked = commentVote == DOWN
        commentActionsTextView.text = buildVoteText(commentVote)
    }

    /**
     * Builds the tappable reply link (only for non-response comments when a user is logged in),
     * then always the "more" link.
     */
    private fun buildActionsText(): SpannableStringBuilder {
        var result = SpannableStringBuilder()
        if (!comment.isResponse && FlipboardManager.instance.currentUser.isLoggedIn) {
            result = SpanBuilder.appendSpan(
                result, replyLabel,
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Clearing first stops a mention from an earlier reply carrying over into
                        // this one.
                        commentaryHandler.commentInput.clearMentions()
                        val reply = replyComment
                        // On level-1 rows that were bound with a replyComment, the reply goes to
                        // replyComment and this comment's author is added as a mention. Otherwise
                        // the reply goes to this comment with no mention.
                        if (indentationLevel == 1 && reply != null) {
                            commentaryHandler.commentInput.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                            commentaryHandler.setReplyToComment(replyItem, reply)
                        } else {
                            commentaryHandler.setReplyToComment(replyItem, comment)
                        }
                        ViewUtils.showKeyboard(commentaryHandler.commentInput)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // The links are drawn without underline, in the tertiary theme colour, so
                        // they read as plain action text.
                        ds.isUnderlineText = false
                        ds.color = ViewUtils.getThemeColor(context, R.attr.textTertiary)
                    }
                }
            )
            result.append(tagsSeparator)
        }
        result = SpanBuilder.appendSpan(
            result, moreLabel,
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onMoreClick?.invoke()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ViewUtils.getThemeColor(context, R.attr.textTertiary)
                }
            }
        )
        return result
    }

    private fun getIndentPadding(indentationLevel: Int): Int {
        // Example: with marginLarge 16 and marginIndent 24, level 0 gives 16 and level 2 gives 64.
        return marginLarge + indentationLevel * marginIndent
    }

    fun bind(comment: Commentary, replyItem: FeedItem, indentationLevel: Int, replyComment: Commentary? = null) {
        // The fields are stored first because the listeners and spans built below read them when
        // tapped.
        this.comment = comment
        this.replyComment = replyComment
        this.indentationLevel = indentationLevel
        this.replyItem = replyItem

        // Recycled holders may still show the removing state from an earlier item.
        setRemoving(false)

        usernameTextView.text = comment.authorDisplayName
        // Only the start padding changes; the top, end and bottom padding keep their current
        // values.
        itemView.setPaddingRelative(getIndentPadding(indentationLevel), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
        val avatarPlaceholder = AuthorTextBuilder.buildAvatarPlaceholder(itemView.context, comment.authorDisplayName, avatarSize)
        // Clears any image from the earlier item so it does not show while the new one loads.
        avatarImageView.setImageDrawable(null)
        // With a null or blank image URL the generated placeholder is shown and no request is
        // made.
        if (comment.authorImage?.image.isNullOrBlank()) {
            avatarImageView.setImageDrawable(avatarPlaceholder)
        } else {
            ImageManager.newRequestBuilder(context)
                .withDefaultBorder()
                .withImageUrl(comment.authorImage?.image)
                .placeholder(avatarPlaceholder!!)
                .intoImageView(avatarImageView)
        }

        // render comment with clickable section links
        commentBodyTextView.text = SpanBuilder.formatText(
            comment.text,
            comment.sectionLinks,
            null,
            null,
            "sectionLink",
            ViewUtils.getThemeColor(context, R.attr.textPrimary),
            null)

        val canDelete = comment.canDelete
        // Long-press is enabled only when the comment can be deleted or reported.
        itemView.isLongClickable = canDelete || SocialHelper.isReportableComment(comment)
        val dateCreated = comment.dateCreated
        val timestamp = TimeUtils.formatTimestamp(dateCreated, context)
        timestampTextView.text = timestamp

        val commentService = comment.service
        // The icon is shown only for a non-null service other than "flipboard". It is loaded only
        // when that service's config supplies an icon.
        val hasService = commentService != null && "flipboard" != commentService
        if (hasService) {
            val serviceIconURL = FlipboardManager.instance.getConfigService(comment.service).icon
            if (serviceIconURL != null) {
                ImageManager.newRequestBuilder(itemView.context)
                    .withImageUrl(serviceIconURL)
                    .intoMediaView(serviceIconView)
            }
        }
        serviceIconView.visibility = if (hasService) View.VISIBLE else View.GONE
        commentActionsTextView.text = buildActionsText()
        // Needed so the ClickableSpans in the action text respond to taps.
        SpanBuilder.enableLinks(commentActionsTextView)

        applyHiddenAlpha(comment.hidden)
        val commentVoteState = comment.commentVoteState
        // This replaces the action text set above with the same text plus any vote label.
        updateVoteState(commentVoteState)

        // Responses get the header and no vote toggles; buildActionsText also leaves out their
        // reply link.
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        val shouldHideVotes = comment.isResponse
        upvoteToggle.visibility = if (shouldHideVotes) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (shouldHideVotes) View.GONE else View.VISIBLE
    }

    fun setRemoving(isRemoving: Boolean) {
        // While a removal is pending, the author views stop opening the section. The status view
        // takes the place of the actions row.
        avatarImageView.isClickable = !isRemoving
        usernameTextView.isClickable = !isRemoving
        commentRemovingStatusView.visibility = if (isRemoving) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isRemoving) View.GONE else View.VISIBLE
    }

    companion object {
        private fun openAuthorSection(holder: CommentViewHolder, itemView: View, view: View) {
            // Nothing happens when the comment has no author section link; "social_card" is passed
            // to open as the source.
            val link = holder.comment.findAuthorSectionLink()
            if (link != null) {
                SectionLinkNavigator.create(link).open(itemView.context, "social_card")
            }
        }
    }
}
