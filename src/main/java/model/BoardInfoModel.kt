package model

/**
 * A board (a custom feed): the section it is, its id and version, how it ranks articles, the
 * sections it is made of and the filter over their content.
 */
data class BoardInfoModel(
    val flapBoard: FlapBoard,
    val boardId: String,
    val version: Int,
    val ranking: BoardRanking,
    val subsections: List<FlapBoard>,
    val filter: FilterResponseModel?
)
