package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** A short link for a URL: [result] is the short link. */
class ShortenURLResponse : FlapObjectResult<String>()
