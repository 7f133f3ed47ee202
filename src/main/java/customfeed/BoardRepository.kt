/*
 * Creates, fetches and updates boards through FlapService, mapping each response to its first
 * result's board model, or null when there are no results. Filter sources are split by type into
 * one filter: included sections under ANY and excluded sections under NONE, joined by AND, then
 * sent as JSON. An update sends only changed fields, the feed sources added and removed, and the
 * rebuilt filter.
 */
package customfeed

import network.FlapService
import com.flipboard.networking.flap.response.BoardResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mapper.map
import model.BoardInfoModel as BoardModel
import model.FilterFunction
import model.FilterOperator
import model.FilterResponseModel
import model.BoardRanking as Ranking
import resource.Resource
import util.nullIfBlank
import util.nullIfEmpty

class BoardRepository(private val flapService: FlapService) {
    /**
     * The ranking goes to the service as its enum name. Unlike the other two calls, this one does
     * not switch to the IO dispatcher itself.
     */
    suspend fun createNewBoard(title: String, description: String, ranking: Ranking, subsectionIds: List<String>, filters: List<FilterSource>): Resource<BoardModel?> {
        val filterModel = buildFilters(filters).toJsonElement()
        return flapService.createBoard(title, description, ranking.name, subsectionIds, filterModel)
            .map { extractBoardInfo(it) }
    }

    //PRIVATE HELPERS
    private fun extractBoardInfo(it: BoardResponse): BoardModel? = it.results.firstOrNull()?.model

    /**
     * Example: inclusive ids a, b and exclusive id c give AND(ANY sections [a, b], NONE sections
     * [c]). With no filter sources, both conditions are still built, each holding an empty list.
     */
    private fun buildFilters(filters: List<FilterSource>): FilterResponseModel {
        val include = filters.filter { it.filterType == FilterType.Inclusive }.map { it.remoteId }
        val inclusionFilters = FilterResponseModel.condition(FilterOperator.ANY, FilterFunction.sections, include)
        val exclude = filters.filter { it.filterType == FilterType.Exclusive }.map { it.remoteId }
        return FilterResponseModel.combine(FilterOperator.AND, listOf(inclusionFilters, FilterResponseModel.condition(FilterOperator.NONE, FilterFunction.sections, exclude)))
    }

    suspend fun getExistingBoard(boardId: String): Resource<BoardModel?> = withContext(Dispatchers.IO) {
        flapService.getBoard(boardId)
            .map { extractBoardInfo(it) }
    }

    // Only values that differ from the existing board are sent; unchanged ones are passed as null
    suspend fun updateExistingBoard(
        existingBoardInfo: BoardFeedSources, updatedTitle: String?, updatedDescription: String?, updatedRanking: Ranking? = null,
        updatedFeedSources: List<FeedSource>, updatedFilterSources: List<FilterSource>): Resource<BoardModel?> = withContext(Dispatchers.IO) {
        val boardInfo = existingBoardInfo.boardResult
        val existingFeedSources = existingBoardInfo.feedSources

        // A title or description counts as changed only if it is non-blank and differs from the
        // stored value. For example, the current title, or "  ", becomes null and is not sent.
        val (amendedTitle, amendedDescription) = updatedTitle?.nullIfBlank()?.takeIf { it != boardInfo.flapBoard.title } to updatedDescription?.nullIfBlank()?.takeIf { it != boardInfo.flapBoard.description }
        val amendedRanking = updatedRanking?.takeIf { it != boardInfo.ranking }?.name

        // Sources are compared with equals. Existing [A, B] and updated [B, C] give added [C] and
        // removed [A]. An unchanged list makes both null.
        val addedSections: List<String>? = updatedFeedSources.filterNot { existingFeedSources.contains(it) }.nullIfEmpty()?.map { it.remoteId }
        val removedSections: List<String>? = existingFeedSources.filterNot { updatedFeedSources.contains(it) }.nullIfEmpty()?.map { it.remoteId }

        val amendedFilterList = buildFilters(updatedFilterSources).toJsonElement()
        // The board's version is sent with its id on every update.
        flapService.updateBoard(boardInfo.boardId, boardInfo.version, amendedTitle, amendedDescription, amendedRanking, addedSections, removedSections, amendedFilterList)
            .map { extractBoardInfo(it) }
    }
}
