package customfeed

import feedmodel.SectionLookup
import model.BoardInfoModel
import model.FlapBoard

/** A section a board is made of, as a source of the feed (picked). */
fun FlapBoard.fromBoardItem(): FeedSource = FeedSource(
    remoteId = remoteId,
    title = title ?: "",
    imageUrl = null,
    sourceType = FeedSourceType.fromTypeString(feedType, remoteId),
    selected = true
)

/** The board's filters as the builder shows them, each named by the board's section it names. */
fun BoardInfoModel.filterSourcesOf(): List<FilterSource> =
    filter?.buildFilterSources(subsections.map { SectionLookup(it) }) ?: emptyList()

/** Both lists hold the same elements, in any order. */
fun <T> List<T>.sameContents(other: List<T>): Boolean =
    size == other.size && containsAll(other) && other.containsAll(this)
