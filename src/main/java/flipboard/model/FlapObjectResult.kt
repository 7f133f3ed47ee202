package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A server response that carries a result of type [T].
 */
open class FlapObjectResult<T> : FlipboardBaseResponse() {
    var result: T? = null

    /** The server's message for the user when the request failed, if it gave one. */
    @JvmField
    var displaymessage: String? = null
}
