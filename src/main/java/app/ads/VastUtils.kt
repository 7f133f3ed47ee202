/*
 * Pulls click, media and tracking data from parsed VAST, reading only the first creative's linear
 * part. Any missing step yields null.
 */
package app.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThroughUrl(vast: Vast?): String? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun getClickTrackingUrls(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

/**
 * Keeps files whose type contains "mp4" (case-sensitive) and picks the widest one. For example,
 * mp4 files at 640 and 1280 plus a webm at 1920 give the 1280 file. Returns null if the list is
 * null or nothing matches.
 */
fun selectWidestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    return mediaFiles?.filter { it.type != null && it.type.contains("mp4") }?.maxByOrNull { it.width }
}
