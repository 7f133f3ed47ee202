// Stand-in for the ad-measurement SDK's media-ad load options under a build-time name (not served).
package media

class AdOptions private constructor(val autoPlay: Boolean, val type: AdType) {
    companion object {
        @JvmStatic
        fun create(autoPlay: Boolean, type: AdType): AdOptions = AdOptions(autoPlay, type)
    }
}

/** Where a media ad plays. */
enum class AdType { STANDALONE }

/** The player's size state. */
enum class AdState { COLLAPSED, NORMAL, EXPANDED }
