package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** A short link for a section: [result] is the short link, [getPermalink] the full one. */
class ShortenSectionResponse : FlapObjectResult<String>() {
    private var permalink: String? = null

    fun getPermalink(): String? = permalink
}
