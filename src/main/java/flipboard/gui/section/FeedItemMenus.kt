package flipboard.gui.section

import ads.ActionSheetBuilder
import ads.withTopicHeading
import android.widget.TextView
import androidx.annotation.StringRes
import android.view.View
import customfeed.CustomFeedTuningPresenter
import androidx.core.text.HtmlCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import ui.ViewUtils
import usage.UsageEventFactory

/**
 * The menus of a feed item that the toolbar, the item page and the feed's overflow button share:
 * "show less like this" (mute the item's source or author, or tell the server the user wants less
 * of it), the report sheet, and the item's overflow menu.
 */
object FeedItemMenus {

    /**
     * The header of the "show less" sheet: why the item is in [section] (the server's reason text
     * when it sent one), else where it came from.
     */
    @JvmStatic
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String {
        val reasonText = item.reason?.text
        if (!reasonText.isNullOrBlank()) {
            return HtmlCompat.fromHtml(reasonText, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        }
        val source = item.sourceDomain?.takeIf { it.isNotBlank() } ?: item.authorDisplayName?.takeIf { it.isNotBlank() }
        return when {
            source != null && section.title != null -> activity.getString(R.string.show_less_reason_source_in_section, source, section.title)
            source != null -> activity.getString(R.string.show_less_reason_source, source)
            section.title != null -> activity.getString(R.string.show_less_reason_section, section.title)
            else -> activity.getString(R.string.show_less_like_this)
        }
    }

    /**
     * The "show less like this" sheet under the [reason] header: mute the item's source domain
     * (when it may be muted), mute its author, or tell the server the user wants less like the item
     * in this topic. A choice takes effect at once; muting is kept in the user's state on the server.
     */
    @JvmStatic
    fun showLessSheet(activity: FlipboardActivity, item: FeedItem, section: Section, reason: String, navFrom: String) {
        val sheet = ActionSheetBuilder.create(activity)
        sheet.addInfoHeader(reason)
        val user = FlipboardManager.instance.currentUser
        val domain = item.sourceDomain
        if (item.canMute && domain != null) {
            sheet.addActionItem(activity.getString(R.string.mute_source_format, domain)) {
                user.muteSourceDomain(domain)
                user.events.post(User.UserEvent(User.UserEventType.MUTED_ITEM, item))
                logTuning(section, item, navFrom, "mute_domain")
                ViewUtils.showToast(activity, activity.getString(R.string.muted_format, domain))
            }
        }
        val authorName = item.authorDisplayName
        val authorId = item.userid ?: item.authorUsername
        if (authorName != null && authorId != null) {
            sheet.addActionItem(activity.getString(R.string.mute_author_format, authorName)) {
                user.muteAuthor(UserState.MutedAuthor().apply {
                    serviceName = item.service ?: "flipboard"
                    authorID = authorId
                    authorUsername = item.authorUsername
                    authorDisplayName = authorName
                })
                user.events.post(User.UserEvent(User.UserEventType.MUTED_ITEM, item))
                logTuning(section, item, navFrom, "mute_author")
                ViewUtils.showToast(activity, activity.getString(R.string.muted_format, authorName))
            }
        }
        if (section.isTopicMutable && FlipboardManager.instance.isTopicLocaleMatch) {
            sheet.addActionItem(activity.getString(R.string.less_like_this_item)) {
                sendNegativePreference("item", item.sourceURL ?: item.id, section.remoteId)
                item.hidden = true
                user.events.post(User.UserEvent(User.UserEventType.DISINTEREST, item))
                logTuning(section, item, navFrom, "less_like_this")
                ViewUtils.showToast(activity, R.string.less_like_this_done)
            }
        }
        sheet.show()
    }

    /**
     * The report sheet: the user picks why the item is inappropriate (offensive, explicit or
     * objectionable: sent as "offensive", "nsfw" and "objectionable") and the item is flagged.
     */
    @JvmStatic
    fun showReportSheet(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        val sheet = ActionSheetBuilder.create(activity)
        sheet.addInfoHeaderRes(R.string.report_inappropriate_title)
        sheet.addAction(R.string.report_content_type_offensive) { report(activity, item, section, navFrom, "offensive") }
        sheet.addAction(R.string.report_content_type_explicit) { report(activity, item, section, navFrom, "nsfw") }
        sheet.addAction(R.string.report_content_type_objectionable) { report(activity, item, section, navFrom, "objectionable") }
        sheet.show()
    }

    /**
     * An item's overflow menu in a feed: view on web, show less like this (when [showMute]), tune the
     * feed for the item (in a custom feed), hide it from this feed (when [showHide]), pin or unpin it
     * (in the user's own magazine) and report. The server offers no removal of a single item, so
     * [showDelete] adds nothing here. [isScrolling]: opened from the scrolling feed rather than a
     * flipped page; the menu offers the same entries in both.
     */
    @JvmStatic
    fun showItemOverflowMenu(
        activity: FlipboardActivity,
        view: View?,
        item: FeedItem,
        section: Section,
        showHide: Boolean,
        showMute: Boolean,
        showDelete: Boolean,
        isScrolling: Boolean,
        isNavFromItemPromoted: Boolean,
    ) {
        val navFrom = if (isNavFromItemPromoted) "promoted_item_overflow" else "item_overflow"
        val sheet = ActionSheetBuilder.create(activity)
        val url = item.urls?.firstOrNull() ?: item.sourceURL
        if (!url.isNullOrBlank()) {
            sheet.addAction(R.string.view_on_web_popover) { SocialHelper.openSourceUrl(activity, item) }
        }
        if (showMute && (item.canMute || section.isTopicMutable && FlipboardManager.instance.isTopicLocaleMatch)) {
            sheet.addAction(R.string.show_less_like_this) {
                showLessSheet(activity, item, section, buildReasonText(activity, item, section, navFrom), navFrom)
            }
        }
        if (section.isCustomFeed()) {
            // In a custom feed the item's topics, author and website can be left out of the feed.
            sheet.addAction(R.string.tune_custom_feed) { CustomFeedTuningPresenter.start(activity, item, section, navFrom) }
        }
        if (showHide) {
            sheet.addAction(R.string.hide_item) {
                sendNegativePreference("item", item.sourceURL ?: item.id, section.remoteId)
                item.hidden = true
                FlipboardManager.instance.currentUser.events.post(User.UserEvent(User.UserEventType.DISINTEREST, item))
                logTuning(section, item, navFrom, "hide")
            }
        }
        // The owner of a magazine pins one of its items to the top (or takes the pin off).
        if (section.isMagazine() && section.isUserOwned()) {
            sheet.addAction(if (item.pinned) R.string.item_unpin else R.string.item_pin) {
                FlipboardManager.instance.currentUser.setItemPinned(section, item, !item.pinned, PinToggleCallback(item, section, activity))
            }
        }
        sheet.addAction(R.string.flag_inappropriate) { showReportSheet(activity, item, section, navFrom) }
        sheet.show()
    }

    /**
     * The rows of a sheet of section links ([links], e.g. an item's topics) under its header: each
     * link is put in [allSubsections] and its section in [allSections]. When [canEditBoard] (the
     * shown board's id and version are known) a tap on a link marks it in [selectedSubsections] (a
     * second tap takes the mark back) and the sheet stays open; otherwise a tap follows the link
     * through [followLink], and with more than one link a last row follows them all ([followAll]).
     */
    @JvmStatic
    fun addSectionLinkMenuItems(
        links: List<FeedSectionLink>,
        activity: FlipboardActivity,
        sheet: ActionSheetBuilder,
        item: FeedItem,
        selectedSubsections: MutableSet<FeedSectionLink?>,
        allSubsections: MutableSet<FeedSectionLink?>,
        allSections: MutableSet<Section>,
        followAll: () -> Unit,
        followLink: (FeedSectionLink) -> Unit,
        canEditBoard: Boolean,
    ) {
        item.title?.let { sheet.addInfoHeader(it) }
        for (link in links) {
            allSubsections.add(link)
            allSections.add(Section(link))
            val title = link.title.orEmpty().withTopicHeading()
            if (canEditBoard) {
                sheet.addActionItem(title, selected = link in selectedSubsections, dismissOnClick = false) { row ->
                    val marked = selectedSubsections.add(link) || !selectedSubsections.remove(link)
                    row.selectedIconView.visibility = if (marked) View.VISIBLE else View.GONE
                }
            } else {
                sheet.addActionItem(title) { followLink(link) }
            }
        }
        if (!canEditBoard && links.size > 1) {
            sheet.addAction(R.string.follow_all_button) { followAll() }
        }
    }

    /**
     * A sheet row for a subsection already on the user's board: its [title] and a button that marks
     * it to be taken off ([removeRes]) and takes the mark back ([undoRes]); [onToggle] hears true
     * when it is marked, false when the mark is taken back. Add the row with addCustomView.
     */
    @JvmStatic
    fun addSubsectionRemoveAction(
        activity: FlipboardActivity,
        sheet: ActionSheetBuilder,
        title: CharSequence,
        @StringRes removeRes: Int,
        @StringRes undoRes: Int,
        onToggle: (Boolean) -> Unit,
    ): View {
        val row = sheet.inflateLayout(R.layout.action_list_toggle_item)
        row.findViewById<TextView>(R.id.action_list_toggle_item_title).text = title
        val button = row.findViewById<TextView>(R.id.action_list_toggle_item_button)
        button.text = activity.getString(removeRes)
        var marked = false
        button.setOnClickListener {
            marked = !marked
            button.text = activity.getString(if (marked) undoRes else removeRes)
            onToggle(marked)
        }
        return row
    }

    /**
     * A sheet row offering to follow [link]'s section: a tap puts the section in [sections] (the
     * ones to follow) and shows it checked, a second tap takes it out; the sheet stays open.
     */
    @JvmStatic
    fun addFollowOptionStatic(activity: FlipboardActivity, sheet: ActionSheetBuilder, sections: MutableSet<Section>, link: FeedSectionLink) {
        val section = Section(link)
        sheet.addActionItem(activity.getString(R.string.follow_topic_format, link.title.orEmpty()), dismissOnClick = false) { row ->
            val marked = sections.add(section) || !sections.remove(section)
            row.selectedIconView.visibility = if (marked) View.VISIBLE else View.GONE
        }
    }

    private fun report(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, type: String) {
        FlipboardManager.instance.flapClient.service
            .reportItem(item.socialActivityId ?: item.id, section.remoteId, item.sourceURL, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                logReport(section, item, navFrom, type, true)
                FlipboardManager.instance.currentUser.events.post(User.UserEvent(User.UserEventType.FLAGGED_ITEM, item))
                ViewUtils.showToast(activity, R.string.report_sent)
            }, {
                logReport(section, item, navFrom, type, false)
                ViewUtils.showToast(activity, R.string.report_failed)
            })
    }

    private fun sendNegativePreference(type: String, entity: String?, context: String) {
        FlipboardManager.instance.flapClient.service
            .setNegativePreference(type, entity, context, System.currentTimeMillis() / 1000, false)
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { })
    }

    private fun logTuning(section: Section, item: FeedItem, navFrom: String, type: String) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_action, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.type, type)
            .submit()
    }

    private fun logReport(section: Section, item: FeedItem, navFrom: String, type: String, success: Boolean) {
        UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, item.service)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.target_id, type)
            .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            .submit()
    }
}
