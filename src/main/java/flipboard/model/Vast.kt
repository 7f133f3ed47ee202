package flipboard.model

import flipboard.json.ImageLoader

/**
 * The VAST document of a video ad.
 */
class Vast : ImageLoader()
