package feedmodel

import customfeed.FeedSource
import customfeed.fromBoardItem
import model.FlapBoard

/** A section a filter names by [remoteId], with what the server says of it ([board]), to show it as a source. */
class SectionLookup(private val board: FlapBoard) {
    val remoteId: String get() = board.remoteId

    fun toFeedSource(): FeedSource = board.fromBoardItem()
}
