package flipboard.model

import flipboard.json.ImageLoader

/** The URLs a VAST video calls at each point of its playback. */
class Tracking : ImageLoader() {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
