package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Edits a board (a feed the user built from topics) from its feed: the actions of a board with no
 * topics yet, and leaving one of its franchises (a group the feed shows under a header) out.
 */
object BoardEditor {

    /**
     * The actions of a board with no topics yet (its cover's or its menu's "Edit <board>"): the
     * board's customise sheet, where topics are added to it.
     */
    @JvmStatic
    fun showSectionActions(
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
    ) {
        BoardCustomizePresenter.show(activity, section, navMethod, navFrom)
    }

    /**
     * Leaves the franchise shown under [groupKey] out of [section]: the server stores the opt-out of
     * its section ([sectionLink], the group's "feature" subsection) for this section, and the
     * franchise item is marked hidden, which the feed leaves out.
     */
    @JvmStatic
    fun hideFranchise(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        sectionLink: FeedSectionLink,
        groupKey: String,
    ) {
        FlipboardManager.instance.flapClient.service
            .setNegativePreference("section", sectionLink.remoteid, section.remoteId, System.currentTimeMillis() / 1000, false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item.hidden = true }, { })
    }
}
