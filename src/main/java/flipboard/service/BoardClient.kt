package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.flapresponse.CustomizeBoardResponse
import pb.l_2

/**
 * The server's calls about boards (feeds the user builds on a topic), under the names the
 * customise sheet uses, on the app's [FlipboardApi].
 */
class BoardClient(private val api: FlipboardApi) {

    /** The board [boardId] (its subsections, exclusions, ranking and version). */
    fun getBoardInfo(boardId: String?): l_2<BoardsResponse> = api.getBoardsByIds(boardId)

    /** Adds and removes topics of the board [boardId] at [version]; empty or null lists send none. */
    fun updateBoard(boardId: String?, addSections: List<String>?, removeSections: List<String>?, version: Int): l_2<BoardsResponse> =
        api.updateBoardSections(boardId, addSections, removeSections, version)

    /**
     * Creates the board [title] on the topic [rootTopic], holding [sections]. The server lists the
     * new board among the user's sections, so the user has a sync pending ([User.changed]).
     */
    fun createBoard(title: String?, rootTopic: String?, sections: List<String?>): l_2<BoardsResponse> =
        l_2.wrap(api.createBoardFromTopic(title, rootTopic, sections.filterNotNull()).doOnNext { FlipboardManager.instance.currentUser.changed = true })

    /**
     * Leaves the topics [addExclusions] out of the board [boardId] and lets [removeExclusions] back
     * in, and orders it by [ranking] (a [model.BoardRanking] name), at [version].
     */
    fun updateBoardAddAndRemoveExclusionsAndRanking(
        boardId: String?,
        addExclusions: List<String>,
        removeExclusions: List<String>,
        ranking: String,
        version: Int,
    ): l_2<BoardsResponse> = api.updateBoardExclusions(boardId, addExclusions, removeExclusions, ranking, version)

    /** The groups of topics the server offers for a board on the topic [topicId]. */
    fun customizeBoard(topicId: String?): l_2<CustomizeBoardResponse> = api.customizeBoard(topicId)
}
