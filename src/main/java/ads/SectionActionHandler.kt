/*
 * Turns user gestures on a section screen into navigation, menus, sharing, audio playback and
 * section edits, for one section inside one activity. Most methods build a SectionNavParams from
 * the activity, the section and a navigation context, before handing off to a shared item or
 * section action. That context is navContext unless the caller passes its own. When included, the
 * promoted flag comes from navFromItem and is false when navFromItem is null. The optional model,
 * callbacks and similarArticleHandler are each skipped when null, and the handler holds no state
 * beyond its constructor values.
 */
package ads

import ads.reporting.BoardEditor
import ads.reporting.showEditMagazineMenu
import ads.reporting.showViewAllMembers
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import audio.AudioPlaybackManager
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.flipboard.data.models.AudioItem
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.FeedElementResponse
import com.flipboard.data.models.TopicItem
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.ItemActions
import flipboard.gui.section.ItemOpenArgs
import flipboard.gui.section.openItemAction
import flipboard.gui.section.LikeInfo
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.ShareInfo
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.FlipNetwork
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import flipboard.service.fetchMore
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersView
import kotlinx.coroutines.launch
import rx.EmptyConsumer

class SectionActionHandler(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionStore?,
    private val navFromItem: FeedItem?,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    private val similarArticleHandler: SimilarArticleHandler?
) {
    /**
     * Does nothing when no subsection callback was supplied.
     */
    fun notifySubsectionSelected(subsection: ValidSectionLink) {
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }

    fun getSimilarArticleHandler(): SimilarArticleHandler? = similarArticleHandler

    fun follow() {
        fetchMore(section, true)
    }

    /**
     * Uses the fixed context "layout_item" rather than navContext, which is what separates it from
     * openItem.
     */
    fun openLayoutItem(item: FeedItem) {
        val navParams = SectionNavParams(activity, section, "layout_item")
        val args = ItemOpenArgs.Params(item)
        ItemActions.openItemAction(navParams, args)
    }

    fun openItem(item: FeedItem) {
        val navParams = SectionNavParams(activity, section, navContext)
        val args = ItemOpenArgs.Params(item)
        ItemActions.openItemAction(navParams, args)
    }

    fun openLayout() {
        showViewAllMembers(activity, section, "layout")
    }

    fun openMagazineCover() {
        ActivityNavigator.openGenericWithSection(activity, section.remoteId, "magazine_cover")
    }

    fun openItemInSection(item: FeedItem) {
        val navParams = SectionNavParams(
            activity, section, navContext, navFromItem?.isPromoted ?: false
        )
        val flipInfo = FlipInfo.ItemInfo(item)
        flipboard.gui.section.SectionActions.openFlip(navParams, flipInfo)
    }

    fun openSectionList(navFrom: String) {
        val navParams = SectionNavParams(activity, section, navFrom)
        flipboard.gui.section.SectionActions.openFlip(navParams, FlipInfo.SectionInfo(section))
    }

    /**
     * The view count rises only when the model has an entry for this section. Every item except a
     * TopicItem marks the section as engaged. The item is opened before the similar-article
     * handler is told about the click.
     */
    fun handleItemClick(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // Track view count
        model?.sectionViews?.get(section)?.let { it.viewCount += 1 }

        // Mark the section as engaged
        if (item !is TopicItem) {
            model?.engagedSections?.put(section, true)
        }

        // Open item
        SectionItemOpener.openItem(
            item, section, null, activity, false, itemView, navFrom,
            false, navFromItem?.isPromoted ?: false
        )

        // Handle similar articles
        similarArticleHandler?.onItemClicked(item.legacyItem)
    }

    fun showItemMenu(item: FeedItem, itemView: View) {
        val navParams = SectionNavParams(
            activity, section, navContext, navFromItem?.isPromoted ?: false
        )
        flipboard.gui.section.SectionActions.performLike(navParams, LikeInfo.Item(item, null, itemView))
    }

    fun openSectionLink(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLinkNavigator.create(link).open(activity, navFrom)
    }

    /**
     * The result callback ignores the request code, result code and data, so
     * notifyMutedSourcesChanged runs for every result delivered here.
     */
    fun openMuteSettings() {
        activity.startForResult(
            Intent(activity, MuteActivity::class.java), 23423
        ) { requestCode, resultCode, data -> handleMuteResult(requestCode, resultCode, data) }
    }

    private fun handleMuteResult(requestCode: Int, resultCode: Int, data: Intent?) {
        notifyMutedSourcesChanged?.invoke()
    }

    /**
     * Unlisted metric types do nothing. "follower" requires a non-null userId, while the other
     * user-based cases do nothing when userId is null.
     */
    fun handleMetricClick(metricType: String) {
        when (metricType) {
            "follower" -> {
                val bottomSheetDialog = BottomSheetDialog(activity)
                val userId = section.userId!!
                bottomSheetDialog.setContentView(
                    FollowersView(activity, userId).getRootView()
                )
                bottomSheetDialog.show()
            }
            "packageCount" -> {
                section.userId?.let { userId ->
                    val routeToNavigate = "flipboard/list%2Fpackage%2F$userId"
                    SectionLinkNavigator.forRemoteId(routeToNavigate).open(activity, "profile")
                }
            }
            "favorite" -> section.userId?.let { userId -> ActivityNavigator.openLikes(activity, userId, "profile") }
            "magazineCount" -> ActivityNavigator.openSectionGenericFragment(activity, section, "profile")
            "videos" -> {
                section.userId?.let { userId ->
                    val routeToNavigate = "flipboard/list%2Fvideos%2F$userId"
                    SectionLinkNavigator.forRemoteId(routeToNavigate).open(activity, "profile")
                }
            }
        }
    }

    fun handleOptOut(groupItem: FeedElementResponse<FeedItem>) {
        val remoteId = groupItem.id
        val sectionLink = groupItem.legacyItem.optOutSectionLink
        // The opt-out runs only when both the element id and its opt-out link are present;
        // otherwise the call has no effect.
        if (remoteId != null && sectionLink != null) {
            BoardEditor.hideFranchise(
                activity, section, groupItem.legacyItem, sectionLink, remoteId
            )
        }
    }

    fun showOverflowMenu(
        item: FeedItem, overflowButton: View,
        showFlip: Boolean, showLike: Boolean, showShare: Boolean
    ) {
        val navParams = SectionNavParams(
            activity, section, navContext, navFromItem?.isPromoted ?: false, true
        )
        flipboard.gui.section.SectionActions.performSectionAction(
            navParams, ItemActions.OverflowArgs(item, overflowButton, showLike = showLike, showFlip = showFlip, showShare = showShare)
        )
    }

    fun playPause(audioItem: AudioItem<FeedItem>) {
        // The coroutine is tied to the activity's lifecycle and is cancelled when that lifecycle
        // is destroyed. Pressing the current item toggles playback; any other item starts playing
        // in the context of this section.
        activity.lifecycleScope.launch {
            val audioPlayer = AudioPlaybackManager.getInstance(activity)
            if (audioPlayer.isCurrentItem(audioItem)) {
                audioPlayer.togglePlayPause()
            } else {
                audioPlayer.play(audioItem, section)
            }
        }
    }

    fun showSectionMenu(anchorView: View, navFrom: String) {
        // A subsection's menu acts on its parent section when there is one.
        val effectiveSection = parentSection ?: section

        // The branches are checked in order and the first match wins, so a magazine that is also a
        // dynamic feed gets the magazine menu. When no branch matches, or a magazine's target is
        // not among the user's magazines, nothing is shown.
        when {
            effectiveSection.isMagazine() -> {
                val currentUser = FlipboardManager.instance.currentUser
                val target = currentUser.findMagazine(effectiveSection.meta.magazineTarget)
                if (target != null) {
                    showEditMagazineMenu(
                        activity, effectiveSection, target,
                        UsageEvent.MethodEventData.overflow_menu, navFrom
                    )
                }
            }
            effectiveSection.isEmptyBoard -> {
                BoardEditor.showSectionActions(
                    activity, effectiveSection,
                    UsageEvent.MethodEventData.cover, navFrom
                )
            }
            effectiveSection.isFollowedFeed || effectiveSection.isSearchFeed || effectiveSection.isTopic -> {
                BoardCustomizePresenter.show(
                    activity, effectiveSection, UsageEvent.MethodEventData.cover, navFrom
                )
            }
            effectiveSection.meta.dynamicFeed -> {
                val overflowMenu = OverflowMenu(activity, anchorView)
                overflowMenu.addItemWithId(R.string.hide_permanently) {
                    hidePermanently(effectiveSection)
                }
                overflowMenu.show()
            }
        }
    }

    fun showSectionOptions(navFrom: String) {
        // The section is marked as engaged before the share action starts, and the same happens on
        // every call.
        model?.engagedSections?.put(section, true)
        flipboard.gui.section.SectionActions.performShare(
            SectionNavParams(activity, section, navFrom),
            ShareInfo.SectionShare(section)
        )
    }

    fun showItemOptions(item: FeedItem) {
        val navParams = SectionNavParams(
            activity, section, navContext, navFromItem?.isPromoted ?: false
        )
        flipboard.gui.section.SectionActions.performShare(navParams, ShareInfo.Item(item))
    }

    private fun hidePermanently(mainSection: Section) {
        // The result is subscribed to with an EmptyConsumer, so nothing here reacts to the outcome
        // of the hide request.
        FlipNetwork.hideSection(mainSection)
            .subscribe(EmptyConsumer())
    }
}
