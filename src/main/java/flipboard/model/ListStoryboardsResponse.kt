package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's storyboards (packages), as sections. */
class ListStoryboardsResponse : FlipboardBaseResponse() {
    var results: List<TopicInfo>? = null
}
