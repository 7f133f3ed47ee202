package flipboard.model

/** How the server wants ads placed in a section: the ad unit its ads are requested from. */
class AdHints {
    var gamAdUnit: AdUnit? = null
}
