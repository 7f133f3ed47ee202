package flipboard.model

import flipboard.json.ImageLoader

/** One encoding of a VAST video: its URL, MIME type and size. */
class MediaFile : ImageLoader() {
    var url: String? = null
    /** Read-only, as the server sends it (Gson fills it). */
    val type: String? = null
    var width: Int = 0
    var height: Int = 0
}
