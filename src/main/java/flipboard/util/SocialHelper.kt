package flipboard.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.text.HtmlCompat
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import ads.ActivityNavigator
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import flipboard.activities.AccountLoginActivity
import app.compose.flip.ItemFlipCompose
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import lifecycle.bind
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import share.ShareUtils
import ui.ViewUtils

/**
 * The social actions on items and sections that the feeds, the item page and the toolbar share:
 * like, share, and flip (into a magazine, through the flip composer).
 */
object SocialHelper {

    /**
     * Opens [item]'s web page in the browser: the first of its links (a status's), else its source
     * URL. An item with neither opens nothing.
     */
    @JvmStatic
    fun openSourceUrl(activity: FlipboardActivity, item: FeedItem) {
        val url = item.urls?.firstOrNull()?.takeIf { it.isNotBlank() } ?: item.sourceURL?.takeIf { it.isNotBlank() } ?: return
        util.DeviceInfo.openInExternalApp(activity, android.net.Uri.parse(url))
    }

    /** Told whether a login to a service went through; [service] is that service's configuration. */
    fun interface ServiceLoginListener {
        fun onServiceLogin(loggedIn: Boolean, service: flipboard.model.ConfigService)
    }

    private const val REQUEST_SERVICE_LOGIN = 7301

    /**
     * Opens the login to [service] (its login page or form, [flipboard.activities.ServiceLoginActivity])
     * over [activity]; [listener] hears whether the user came back logged in. A fediverse service
     * with an instance picker ([app.altavo.login.ServiceRegistry]) opens the picker first, which
     * checks the instance the user names and goes on to the login on that instance.
     */
    @JvmStatic
    fun loginToService(activity: FlipboardActivity, service: flipboard.model.ConfigService, listener: ServiceLoginListener) {
        val intent = if (service.id in app.altavo.login.ServiceRegistry.services) {
            flipboard.activities.GenericFragmentActivity.createIntent(activity, service.name, flipboard.activities.GenericFragmentActivity.TYPE_INSTANCE_PICKER, null)
                .putExtra(flipboard.activities.GenericFragmentActivity.EXTRA_SERVICE_ID, service.id)
        } else Intent(activity, flipboard.activities.ServiceLoginActivity::class.java)
            .putExtra("service", service.id)
        activity.startForResult(intent, REQUEST_SERVICE_LOGIN) { _, resultCode, _ ->
            listener.onServiceLogin(resultCode == android.app.Activity.RESULT_OK, service)
        }
    }

    /**
     * Opens [url] in the app's own web page, titled with [serviceName]; [navFrom] is where the
     * user came from. Nothing opens without a URL.
     */
    @JvmStatic
    fun openUrlInApp(serviceName: String?, url: String?, navFrom: String?) {
        if (url.isNullOrBlank()) return
        val context = FlipboardManager.instance.appContext
        val intent = flipboard.activities.GenericFragmentActivity.createIntent(context, serviceName, 27, navFrom)
            .putExtra("extra_url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Flips [url] into one of the user's magazines: the flip composer opens with it. */
    @JvmStatic
    fun openUrl(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        activity.startActivity(ItemFlipCompose.intentForShareUrl(activity, url, section, navFrom, null))
    }

    /**
     * Flips [item] (found in [section]) into a magazine on [serviceId]'s side: the flip composer
     * opens with the item and its attribution.
     */
    @JvmStatic
    fun openItemFromFlip(
        activity: FlipboardActivity,
        serviceId: String,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        topicName: String?,
        isNavFromItemPromoted: Boolean,
    ) {
        val original = item.getFlipAttributionItem() ?: item
        activity.startActivity(
            ItemFlipCompose.intentForReflip(
                activity, section, item, isNavFromItemPromoted, original.sourceURL, serviceId, false,
                original.availableImage?.smallestUrl, original.strippedTitle,
                item.authorImage?.smallestUrl, item.authorDisplayName, original.authorDisplayName,
                original.type, original.text, original.socialActivityId, original.service,
                original.dateCreated, navFrom,
            )
        )
    }

    /**
     * Opens [item]'s pictures (an album, or a post with pictures) on the item's page, where they
     * show one by one.
     */
    @JvmStatic
    fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        ActivityNavigator.openFeedItem(activity, item, navFrom)
    }

    /** Flips a whole section: its short link, once the server made it, opens in the flip composer. */
    @JvmStatic
    fun fetchSectionDetails(activity: FlipboardActivity, section: Section, navFrom: String) {
        FlipboardManager.instance.userService
            .shortenSection2(activity, section.remoteId, section.title, section.imageURL, false, null)
            .subscribe({ (_, permalink) -> openUrl(activity, permalink, section, navFrom) }, { })
    }

    /**
     * Likes [item], or takes the like back when the user already likes it, on the item's service
     * ([likeType]); the server keeps it and the item shows it at once (taken back if the server
     * refuses).
     */
    @JvmStatic
    fun toggleItemLike(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String,
        view: View?,
        likeType: String?,
        isNavFromItemPromoted: Boolean,
    ) {
        val socialId = item.socialActivityId ?: return
        val shouldLike = !item.isLikedOnService(likeType)
        FlipboardManager.instance.userService
            .setItemLiked(item, section, socialId, shouldLike, likeType, navFrom, isNavFromItemPromoted)
            .subscribe({ }, { })
    }

    /**
     * Shares [item]: the share sheet lists the apps that take a text; the one picked gets the
     * item's short link and text ([ShareUtils.shareItem]).
     */
    @JvmStatic
    fun shareItem(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section?,
        navFrom: String,
        position: Int,
        showSheet: Boolean,
        isNavFromItemPromoted: Boolean,
    ) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        val targets = activity.packageManager.queryIntentActivities(send, 0)
        val labels = targets.map { it.loadLabel(activity.packageManager) }.toTypedArray()
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.share_button)
            .setItems(labels) { _, which ->
                val target = targets[which].activityInfo
                val intent = Intent(send).setClassName(target.packageName, target.name)
                ShareUtils.shareItem(activity, section, item, intent, navFrom, isNavFromItemPromoted)
                    .subscribe({ }, { })
            }
            .show()
    }

    /** Shares a section's short link, made by the server, through the system's share sheet. */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, position: Int) {
        FlipboardManager.instance.userService
            .shortenSection2(activity, section.remoteId, section.title, section.imageURL, false, null)
            .subscribe({ (_, permalink) ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, section.title)
                    .putExtra(Intent.EXTRA_TEXT, permalink)
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
            }, { })
    }

    /**
     * Sends a text ([subject], and [htmlBody], an HTML text, as both rich and plain text), e.g. an
     * invitation by email: to the app [packageName] when one is given, else through the share
     * sheet. Nothing happens when no app takes it.
     */
    @JvmStatic
    fun sendTextIntent(context: Context, subject: String?, htmlBody: String, packageName: String?) {
        val send = Intent(Intent.ACTION_SEND).setType("text/html")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(htmlBody, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .putExtra(Intent.EXTRA_HTML_TEXT, htmlBody)
        try {
            if (packageName != null) {
                context.startActivity(send.setPackage(packageName))
            } else {
                context.startActivity(Intent.createChooser(send, subject))
            }
        } catch (e: ActivityNotFoundException) {
            // No app here takes a text.
        }
    }

    /**
     * Invites someone to contribute to the magazine [sectionTitle] ([remoteId]): a mail from
     * [accountName] with the invitation link [url] ([urlToken] is the link's token on the server)
     * goes out through the app the user picks.
     */
    @JvmStatic
    fun inviteContributor(
        activity: FlipboardActivity, accountName: String?, sectionTitle: String, urlToken: String,
        url: String, remoteId: String, partnerId: String?, navFrom: String,
    ) {
        sendTextIntent(
            activity,
            activity.getString(R.string.invite_contributor_email_subject_format, sectionTitle),
            activity.getString(R.string.invite_contributor_email_body_format, accountName ?: "", sectionTitle, url),
            null,
        )
    }

    /** Told when a comment was flagged: the server took the report. */
    interface OnFlagCommentListener {
        fun onFlagged()
    }

    /**
     * Whether the signed-in user may report [comment] (and block its author): a comment on the
     * app's own service by someone else.
     */
    @JvmStatic
    fun isReportableComment(comment: Commentary): Boolean {
        val user = FlipboardManager.instance.currentUser
        return user.isLoggedIn && comment.isComment && (comment.service ?: "flipboard") == "flipboard" &&
            comment.userid != null && comment.userid != user.uid
    }

    /**
     * Whether the user can act on [comment] (vote on it) as themselves: they are signed in and the
     * comment is on the app's own service.
     */
    @JvmStatic
    fun isLoggedInFlipboardComment(comment: Commentary): Boolean =
        FlipboardManager.instance.currentUser.isLoggedIn && (comment.service ?: "flipboard") == "flipboard"

    /**
     * Asks a signed-out user to sign in before voting on comments; the sign-in screen opens when
     * they agree.
     */
    @JvmStatic
    fun showVoteLoginPrompt(activity: FlipboardActivity) {
        ErrorDialogBuilder().apply {
            setTitle(R.string.vote_login_prompt_title)
            setMessage(R.string.vote_login_prompt_message)
            setPositiveButton(R.string.login_button)
            setNegativeButton(R.string.cancel_button)
            setListener(object : AlertListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    AccountLoginActivity.startForResult(activity, "vote_comment", allowExistingAccount = true) { }
                }
            })
        }.show(activity, "vote_login_prompt")
    }

    /**
     * Flags [comment] (on [item], read in [section]): the user picks why (offensive, explicit or
     * objectionable) and the report goes to the server; once it took it, [listener] is told and a
     * note thanks the user, else the failure shows.
     */
    @JvmStatic
    fun flagComment(
        comment: Commentary, section: Section, item: FeedItem, fragmentManager: FragmentManager,
        listener: OnFlagCommentListener?, view: View,
    ) {
        val context = view.context
        val reasons = listOf(
            "offensive" to R.string.report_content_type_offensive,
            "nsfw" to R.string.report_content_type_explicit,
            "objectionable" to R.string.report_content_type_objectionable,
        )
        ErrorDialogBuilder().apply {
            setTitle(R.string.report_inappropriate_title)
            setItems(reasons.map { context.getString(it.second) }.toTypedArray())
            setListener(object : AlertListener() {
                override fun onItemClick(clickedDialog: DialogFragment, index: Int) {
                    FlipboardManager.instance.userService
                        .flagComment2(section, item, comment.id, comment.userid, reasons[index].first)
                        .observeOnMain()
                        .bind(view)
                        .subscribe({ response ->
                            if (response.success) {
                                ViewUtils.showToast(context, R.string.flag_comment_success)
                                listener?.onFlagged()
                            } else {
                                showFlagFailure(context)
                            }
                        }, { showFlagFailure(context) })
                }
            })
        }.show(fragmentManager, "flag_comment")
    }

    private fun showFlagFailure(context: Context) {
        ViewUtils.showToast(context, context.getString(R.string.social_error_short_title_format, context.getString(R.string.flag_inappropriate)))
    }

    /** Likes [item] on the app's own service, or takes the like back (from the comments screen). */
    @JvmStatic
    fun likeUnlike(item: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        toggleItemLike(activity, section, item, navFrom, null, "flipboard", false)
    }

    /**
     * Votes [vote] on [comment] (NONE takes the user's vote back): [onSuccess] runs once the server
     * took it, [onFailure] when it refused or could not be reached, both on the main thread.
     */
    @JvmStatic
    fun voteOnComment(
        comment: Commentary, activity: FlipboardActivity, vote: Commentary.CommentVote,
        onFailure: () -> Unit, onSuccess: () -> Unit,
    ) {
        FlipboardManager.instance.userService.service
            .voteItem(comment.id, vote.name.lowercase())
            .subscribeOnIo()
            .observeOnMain()
            .bind(activity)
            .subscribe({ if (it.success) onSuccess() else onFailure() }, { onFailure() })
    }

    /** Reports of items as inappropriate. */
    object ReportHelper {
        /**
         * Reports [item] (seen in [section]) to the server as [type] ("offensive", "nsfw",
         * "objectionable"); [isComment] when the item is a comment. A toast says whether the
         * report was taken, then [onSuccess] or [onFailure] runs.
         */
        @JvmStatic
        fun flagItem(
            activity: FlipboardActivity,
            section: Section?,
            item: FeedItem,
            type: String,
            isComment: Boolean,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) {
            val api = FlipboardManager.instance.flapClient.service
            val oid = item.socialActivityId ?: item.id
            val request = if (isComment) {
                api.flagItem(oid, section?.remoteId, item.sourceURL, type, item.id, item.userid)
            } else {
                api.reportItem(oid, section?.remoteId, item.sourceURL, type)
            }
            request.subscribeOnIo().observeOnMain().subscribe({ response ->
                if (response.success) {
                    ViewUtils.showToast(activity, R.string.report_sent)
                    onSuccess()
                } else {
                    ViewUtils.showToast(activity, R.string.report_failed)
                    onFailure()
                }
            }, {
                ViewUtils.showToast(activity, R.string.report_failed)
                onFailure()
            })
        }
    }
}
