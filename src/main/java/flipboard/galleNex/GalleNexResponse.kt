package flipboard.galleNex

import flipboard.model.TopicInfo
import flipboard.model.flapresponse.FlipboardBaseResponse

/** The magazine the server made for a "create magazine" request. */
class GalleNexResponse : FlipboardBaseResponse() {
    var magazine: TopicInfo? = null
}
