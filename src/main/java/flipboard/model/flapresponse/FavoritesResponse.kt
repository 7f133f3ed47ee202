package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/** The sections on the user's home carousel, in order, and the ones the user opted out of. */
open class FavoritesResponse : FlipboardBaseResponse() {
    var favorites: List<TopicInfo>? = null
    var optOuts: List<TopicInfo>? = null
    var version: Int = 0
}
