package flipboard.model

import flipboard.json.ImageLoader

/**
 * The VAST document of a video ad: its ad, whose creatives hold the video (linear part: media
 * files, click URLs and the tracking events to fire as it plays).
 */
class Vast : ImageLoader() {
    var ad: VastAd? = null

    class VastAd : ImageLoader() {
        /** URLs to call when the video starts (its impression). */
        var impression: List<String>? = null
        var creatives: List<Creative>? = null
    }

    class Creative : ImageLoader() {
        var linear: Linear? = null
    }

    class Linear : ImageLoader() {
        var mediaFiles: List<MediaFile>? = null
        var videoClicks: VideoClicks? = null
        var trackingEvents: TrackingEvents? = null
    }

    class VideoClicks : ImageLoader() {
        /** Where a tap on the video leads. */
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }

    class TrackingEvents : ImageLoader() {
        var tracking: List<Tracking>? = null
    }
}
