package flipboard.galleNex

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/** The magazine the server made for a "create magazine" request. */
class GalleNexResponse : FlipboardBaseResponse() {
    var magazine: Magazine? = null
}
