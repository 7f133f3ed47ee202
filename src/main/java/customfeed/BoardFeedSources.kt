/*
 * Bundles a board result, its section and a list of feed sources.
 */
package customfeed

import model.BoardInfoModel as BoardResult
import flipboard.service.Section

class BoardFeedSources(
    val boardResult: BoardResult,
    val section: Section,
    val feedSources: List<FeedSource>
)
