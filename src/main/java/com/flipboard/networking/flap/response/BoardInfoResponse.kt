package com.flipboard.networking.flap.response

import flipboard.util.Logger
import kotlinx.serialization.Serializable
import model.BoardInfoModel
import model.BoardRanking
import util.nullIfBlank

/**
 * See [BoardInfoModel] for what data is required to construct a valid
 * board model.
 *
 * @property boardId Identifies the board. A blank value is treated as missing.
 *
 * @property version An integer version number for the board.
 *
 * @property ranking A descriptor of how to rank articles within a board. By default,
 * this is set to use 'personalized' recommendations.
 *
 * @property subsections The subsections of the board. Only those that can be
 * converted to a model are kept.
 *
 * @property filter Query expressions describing the content of the board.
 *
 * @property image The main image that is displayed to a user when considering this board.
 */
@Serializable
data class BoardInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,

    //additional fields
    val boardId: String? = null,
    val version: Int? = null,
    val ranking: String? = null,
    val subsections: List<BoardSubsectionInfoResponse> = listOf(),
    val filter: BoardFilterResponse? = null
) : BoardInfoProvider {

    /**
     * Convert this response type to a more readable type.
     *
     * If minimum data isn't available, a board model wouldn't be a good representation
     * of the response data, so null is returned.
     */
    val model : BoardInfoModel?
        get() {
            // Only the exact value "board" passes; a null feedType also gives no model.
            if (feedType != "board") {
                Logger.cverbose { "incorrect feedType: $feedType" }
                return null
            }

            // Each check below returns null at the first failure, so later fields are read only
            // once earlier ones pass.
            val fb = getFlapBoard() ?: return null

            val id = Logger.expect(boardId?.nullIfBlank()) { "boardId is blank" } ?: return null

            val ver = Logger.expect(version) { "version is null" } ?: return null

            // a blank ranking falls back to personalized, an unknown one is invalid
            val rank = Logger.expect(
                if (ranking.isNullOrBlank()) {
                    BoardRanking.personalized
                } else {
                    // Matching against the enum names is exact and case-sensitive, so
                    // "Personalized" is rejected as an invalid ranking.
                    BoardRanking.entries.firstOrNull { itr -> itr.name == ranking }
                }
            ) { "invalid ranking: $ranking" } ?: return null

            // A subsection that can't be converted is dropped without failing the board, so the
            // list may come out shorter or empty.
            val subs = subsections.mapNotNull { it.toModel() }
            // A filter that is missing or fails to convert leaves the model's filter null rather
            // than rejecting the board.
            val filter = filter?.toModel()
            return BoardInfoModel(
                flapBoard = fb,
                boardId = id,
                version = ver,
                ranking = rank,
                subsections = subs,
                filter = filter
            )
        }
}
