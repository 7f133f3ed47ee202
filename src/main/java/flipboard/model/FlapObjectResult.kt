package flipboard.model

import flipboard.json.ImageLoader

/**
 * A server response that carries a result of type [T].
 */
open class FlapObjectResult<T> : ImageLoader()
