package flipboard.model.flapresponse

import flipboard.json.ImageLoader

/**
 * What every content-server response carries: whether the call succeeded and, if not, why.
 */
open class FlipboardBaseResponse : ImageLoader() {
    var success: Boolean = false
    var code: Int = 0
    var errorcode: Int = 0
    var errormessage: String? = null
    var message: String? = null
    /** Server time of the response, in seconds. */
    var time: Long = 0
}
