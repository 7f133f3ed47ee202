package flipboard.model.flapresponse

/** Two short links for one URL: without and with the item id. */
class ShortenURLMultipleLinkResponse(val shortUrl: String?, val shortUrlWithItem: String?)
