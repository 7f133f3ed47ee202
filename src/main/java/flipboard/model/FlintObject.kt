package flipboard.model

import flipboard.json.ImageLoader

/**
 * A response of the ad server.
 */
class FlintObject : ImageLoader()
