package flipboard.model

/** The full URL behind a short link: [result]. */
class LengthenURLResponse : FlapObjectResult<String>()
