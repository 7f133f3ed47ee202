package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/** Local sections near a place. */
class NearbyLocationResponse : FlipboardBaseResponse() {
    var results: List<TopicInfo>? = null
}
