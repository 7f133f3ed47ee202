/*
 * Turns a video URL into the Intent that plays it, and starts it. createVideoIntent gets the
 * source type from VideoSources.classify and maps it to an in-app player, a YouTube deep link, a
 * plain view intent or null. startVideo launches that result or shows an error toast.
 * startVideoInfo and launchFullscreenVideo skip classification and pass ad video data to
 * VideoActivity as extras. launchFullscreenVideo also hands the activity result back to its
 * caller.
 */
package ads

import ui.ViewUtils
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemNavigator
import flipboard.service.Section
import flipboard.util.Logger

object VideoLauncher {

    /**
     * Returns null for a null URL and for any source type that yields no intent. The other
     * parameters only shape the extras of the chosen intent.
     */
    @JvmStatic
    fun createVideoIntent(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null
    ): Intent? {
        if (videoUrl == null) {
            return null
        }
        // mimeType, service and h264URL come from the item when there is one, so a null videoItem
        // is classified by URL alone.
        val videoType = VideoSources.classify(videoUrl, videoItem?.mimeType, videoItem?.service, videoItem?.h264URL)
        return when (videoType) {
            VideoSources.VideoSourceType.NATIVE -> {
                TvVideoActivity.createIntent(context, videoUrl, videoItem?.mimeType, navFrom, originSectionId, moreVideosSectionId, feedItemId, singleTop, startMethod)
            }
            VideoSources.VideoSourceType.YOUTUBE_API -> {
                val videoId = Uri.parse(videoUrl).getQueryParameter("v")
                if (videoId != null) {
                    Intent(context, YouTubePlayerActivity::class.java).apply {
                        putExtra("youtube_video_id", videoId)
                        putExtra("extra_section_id", originSectionId)
                        videoItem?.let { putExtra("extra_item_id", it.idString) }
                        putExtra("flipboard_nav_from", navFrom)
                        putExtra("log_usage", logUsage)
                        if (videoItem?.preselected == true) {
                            val flipboardActivity = context as? FlipboardActivity
                            val cameFromAndroidShare = flipboardActivity?.isLaunchedByFlipboard ?: false
                            putExtra("launched_by_flipboard_activity", cameFromAndroidShare)
                        }
                        val logger = VideoUtil.log
                        if (logger.isEnabled) {
                            Log.d(
                                if (logger == Logger.main) Logger.getTag() else Logger.getTag() + ": " + logger.name,
                                "starting youtube player activity"
                            )
                        }
                    }.also { return it }
                } else null
            }
            VideoSources.VideoSourceType.YOUTUBE_APP -> {
                val videoId = Uri.parse(videoUrl).getQueryParameter("v")
                if (videoId != null) {
                    try {
                        return Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube://$videoId"))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
                null
            }
            // Both web types hand the unchanged URL to whatever handles ACTION_VIEW for it.
            VideoSources.VideoSourceType.YOUTUBE_WEBVIEW,
            VideoSources.VideoSourceType.WEBVIEW -> {
                Intent("android.intent.action.VIEW", Uri.parse(videoUrl))
            }
            VideoSources.VideoSourceType.INVALID -> {
                // An invalid URL is reported as a non-fatal error and yields null, which
                // startVideo turns into a toast.
                CrashReporter.logNonFatal(IllegalArgumentException("Invalid video URL"), "URL: $videoUrl")
                null
            }
        }
    }

    @JvmStatic
    fun startVideo(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null
    ) {
        val intent = createVideoIntent(context, originSectionId, moreVideosSectionId, feedItemId, videoItem, videoUrl, navFrom, logUsage, singleTop, startMethod)
        // A null intent means the URL was missing or unplayable, so the user gets a generic error
        // toast instead of a launch.
        if (intent != null) {
            context.startActivity(intent)
        } else {
            ViewUtils.showToast(context, R.string.something_wrong_error_message)
        }
    }

    /**
     * Plays an ad's video in VideoActivity with its metric values and orientation. The section id
     * is added only when a section is given.
     */
    @JvmStatic
    fun startVideoInfo(context: Context, info: Ad.VideoInfo, section: Section?) {
        val intent = Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", info.url)
            putExtra("impressionValues", info.metric_values)
            putExtra("extra_is_portrait", info.vertical)
            section?.let { putExtra("extra_section_id", it.remoteId) }
        }
        context.startActivity(intent)
    }

    fun launchFullscreenVideo(
        activity: FlipboardActivity, view: View, feedItem: FeedItem?, url: String?, metric_values: AdMetricValues?,
        vertical: Boolean, currentPosition: Int, firedQuartileMetrics: BooleanArray, section: Section?,
        onResult: (Intent?) -> Unit
    ) {
        // The item open is recorded before launching, and only when there is a feed item.
        if (feedItem != null) {
            FeedItemNavigator.onItemOpened(section, feedItem)
        }
        val intent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", url)
            putExtra("impressionValues", metric_values)
            // The inline playback position and the flags for quartile metrics already fired are
            // passed to the fullscreen player.
            putExtra("vast_seek_to", currentPosition)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", vertical)
            putExtra("feed_item_id", feedItem?.id)
            section?.let { putExtra("extra_section_id", it.remoteId) }
        }
        // The new activity scales up from the bounds of the given view.
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        // Started with request code 101. The callback ignores the codes and passes only the
        // returned data Intent, possibly null, to onResult.
        activity.launchForResult(intent, 101, { _, _, data -> onResult(data) }, options.toBundle())
    }
}
