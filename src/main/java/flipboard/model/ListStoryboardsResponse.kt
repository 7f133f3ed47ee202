package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's storyboards (packages), as sections. */
class ListStoryboardsResponse : FlipboardBaseResponse() {
    var results: List<TopicInfo>? = null

    /** The storyboards (packages), under the name the profile reads them by. */
    val packages: List<TopicInfo>? get() = results
}

/** A storyboard as the profile's grid lists it; null without an id. */
fun TopicInfo.toTocSection(): TocSection? {
    if (remoteid.isEmpty()) return null
    val topic = this
    return TocSection().apply {
        remoteid = topic.remoteid
        title = topic.title
        feedType = topic.feedType
    }
}
