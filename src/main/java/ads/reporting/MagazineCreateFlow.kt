package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.Section
import rx.EmptyConsumer

/**
 * The last step of making a group magazine from the topic [rootTopicId]: once the magazine
 * [magazineSection] sits in the user's board on that topic, the board holding it opens (logged
 * with [navFrom]); when no board of the user's holds it (yet), the topic itself opens.
 */
fun openMagazineCreateFlow(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, navFrom: String) {
    findSmartMagazine(magazineSection.remoteId)
        .doOnNext { matchedBoard ->
            val board = matchedBoard.get()
            if (board != null) {
                SectionLinkNavigator.forRemoteId(board.remoteid, board.feedType, board.title).open(activity, navFrom)
            } else {
                SectionLinkNavigator.forRemoteId(rootTopicId, "topic").open(activity, navFrom)
            }
        }
        .subscribe(EmptyConsumer())
}
