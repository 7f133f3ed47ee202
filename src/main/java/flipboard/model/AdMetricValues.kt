package flipboard.model

import flipboard.json.ImageLoader

/**
 * The metric URLs an ad wants fired (display, viewed, loops, ...).
 */
class AdMetricValues : ImageLoader(), java.io.Serializable {
    /** Sent when the ad could not be placed where the server put it. */
    var ad_unsafe_position: String? = null
    /** Sent with how many times a video ad played through (its loops). */
    var loops: String? = null
    /** Sent when the ad's page comes on screen. */
    var display: String? = null
    /** Sent when the reader expands a rich-media ad. */
    var tap_to_expand: String? = null
    /** Sent when an expanded rich-media ad is closed. */
    var collapse: String? = null
    /** Sent when the ad's page goes off screen, with how long it was seen. */
    var viewed: String? = null
    /** Sent with how long a video ad was watched. */
    var playback_duration: String? = null
    /** Sent when the ad's item is flipped into a magazine. */
    var flip: String? = null
    /** Sent when the user follows the section the ad offered. */
    var follow: String? = null
    /** Sent when the user unfollows it. */
    var unfollow: String? = null
    /** Sent when the user comments on the ad's item. */
    var comment: String? = null
    /** Sent when the user likes the ad's item. */
    var like: String? = null
    /** A video ad: paused, rewound. */
    var pause: String? = null
    var rewind: String? = null
    /** A video ad reached its start, a quarter, half, three quarters, its end. */
    var impression: String? = null
    var first_quartile: String? = null
    var midpoint: String? = null
    var third_quartile: String? = null
    var complete: String? = null

    /** The metric of a video ad's progress [position] (0: start, 1-3: the quarters, 4: the end). */
    fun getImpressionForPosition(position: Int): String? = when (position) {
        0 -> impression
        1 -> first_quartile
        2 -> midpoint
        3 -> third_quartile
        4 -> complete
        else -> null
    }
}
