package flipboard.model

import flipboard.json.ImageLoader

/**
 * The metric URLs an ad wants fired (display, viewed, loops, ...).
 */
class AdMetricValues : ImageLoader()
