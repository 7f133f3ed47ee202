package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/** Local sections near a place. */
class NearbyLocationResponse : FlipboardBaseResponse() {
    var results: List<TopicInfo> = emptyList()

    /** True when nothing was found near the place and the server's default locations were sent instead. */
    var defaultLocations: Boolean = false
}
