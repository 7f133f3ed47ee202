/*
 * Handles the boards response that arrives while an action sheet is loading. It ends the loading
 * state, finds the board whose remote id matches the link, and writes that board's version and
 * board id into the shared refs the caller reads afterward. For each subsection link it then adds
 * a removable entry if the board already has that subsection, or a follow option if not. Toggling
 * a removable entry adds the link to selectedSubsections or removes it. With no matching board,
 * nothing is added and the refs keep their earlier values.
 */
package flipboard.gui.section

import ads.ActionSheetBuilder
import ads.withTopicHeading
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer

internal class SubsectionSelector internal constructor(private val sheet: ActionSheetBuilder, private val versionRef: Ref.IntRef, private val boardIdRef: Ref.ObjectRef<String?>, private val subsections: List<FeedSectionLink>, private val link: FeedSectionLink, private val activity: FlipboardActivity, private val sections: MutableSet<Section>, private val selectedSubsections: MutableSet<FeedSectionLink?>) : Consumer<BoardsResponse> {
    override fun accept(boardsResponse: BoardsResponse) {
        handleBoardsResponse(boardsResponse)
    }

    fun handleBoardsResponse(boardsResponse: BoardsResponse) {
        sheet.setLoading(false)
        // Boards with a null or empty boardId or an empty remoteid are dropped before matching.
        // Among the rest, the first board whose remoteid equals the link's is used.
        val section: TocSection? = boardsResponse.results
            .filter { toc -> !toc.boardId.isNullOrEmpty() && toc.remoteid.isNotEmpty() }
            .firstOrNull { toc -> toc.remoteid == link.remoteid }
        if (section != null) {
            versionRef.element = section.version
            boardIdRef.element = section.boardId
            for (link2 in subsections) {
                // Subsections are matched to the board's topics by remoteid alone, so titles may
                // differ.
                if (section.subsections.any { topic -> topic.remoteid == link2.remoteid }) {
                    val title = link2.title
                    sheet.addCustomView(
                        FeedItemMenus.addSubsectionRemoveAction(
                            activity,
                            sheet,
                            title.orEmpty().withTopicHeading(),
                            R.string.remove_button,
                            R.string.undo_button,
                            onToggle = { checked -> setSubsectionSelected(selectedSubsections, link2, checked) },
                        )
                    )
                } else {
                    FeedItemMenus.addFollowOptionStatic(activity, sheet, sections, link2)
                }
            }
        }
    }

    companion object {
        private fun setSubsectionSelected(selectedSubsections: MutableSet<FeedSectionLink?>, link: FeedSectionLink, add: Boolean) {
            if (add) {
                selectedSubsections.add(link)
            } else {
                selectedSubsections.remove(link)
            }
        }
    }
}
