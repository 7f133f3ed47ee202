package flipboard.gui.section

import Qb.s_2
import ads.ActionSheetBuilder
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer

/** Subscribe consumer that when responded, sets version, boardId, and adds items in actionSheet.  */
internal class SectionVersionUpdater(private val actionSheet: ActionSheetBuilder, private val boardIdRef: Ref.ObjectRef<String?>, private val section: Section, private val versionRef: Ref.IntRef, private val subsectionLinks: List<FeedSectionLink>, private val activity: FlipboardActivity, private val feedItem: FeedItem, private val selectedSubsections: MutableSet<FeedSectionLink?>, private val allSubsections: MutableSet<FeedSectionLink?>, private val allSections: MutableSet<Section>, private val followAllWithReporting: () -> Unit, private val followLinkWithReporting: (FeedSectionLink) -> Unit) : Consumer<BoardsResponse> {
    /**
     * boardId always comes from the section, not the response. Version falls back to -1 when no
     * TocSection is picked from the results.
     */
    fun handleSectionVersion(boardsResponse: BoardsResponse) {
        actionSheet.setLoading(false)
        val result: TocSection? = s_2.q0(boardsResponse.results)
        boardIdRef.element = section.boardId
        versionRef.element = if (result != null) result.version else -1
        // The final flag is true only when the version is not -1 and boardId is non-null. The -1
        // fallback clears it when no TocSection is picked, as does a returned version of -1.
        FeedItemMenus.addSectionLinkMenuItems(subsectionLinks, activity, actionSheet, feedItem, selectedSubsections, allSubsections, allSections, followAllWithReporting, followLinkWithReporting, versionRef.element != -1 && boardIdRef.element != null)
    }

    override fun accept(boardsResponse: BoardsResponse) {
        handleSectionVersion(boardsResponse)
    }
}
