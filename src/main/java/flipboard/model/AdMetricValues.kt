package flipboard.model

import flipboard.json.ImageLoader

/**
 * The metric URLs an ad wants fired (display, viewed, loops, ...).
 */
class AdMetricValues : ImageLoader(), java.io.Serializable {
    /** Sent when the ad could not be placed where the server put it. */
    var ad_unsafe_position: String? = null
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
}
