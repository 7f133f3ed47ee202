package flipboard.model.flapresponse

/** A short link for a section: [result] is the short link, [getPermalink] the full one. */
class ShortenSectionResponse : FlipboardBaseResponse() {
    var result: String = ""
    private var permalink: String = ""

    fun getPermalink(): String = permalink
}
