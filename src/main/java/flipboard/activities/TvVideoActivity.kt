package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import intents.IntentExtras
import io.reactivex.rxjava3.disposables.Disposable
import rxutil.observeOnMain

/**
 * The app's own video player (a feed's video file that plays natively): the video at
 * "extra_video_url" plays full screen with the system's controls and the screen closes when it
 * ends. The section it came from, the section of more videos and the item are kept in the intent
 * for the screens that follow.
 *
 * Before the video, the pre-roll step: for an item of a section the user has, [PrerollAdManager]
 * decides whether an ad is asked for first (its [PrerollResult]: why, and the IMA ad tag when one
 * was made). The IMA SDK that would play that ad is not served here, so the video then plays.
 */
class TvVideoActivity : FlipboardActivity() {
    private lateinit var videoView: VideoView
    private var preroll: Disposable? = null

    override fun getPageName(): String = "video_player"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_VIDEO_URL)
        if (url == null) {
            finish()
            return
        }
        videoView = VideoView(this)
        setContentView(FrameLayout(this).apply {
            addView(videoView, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        })
        videoView.setMediaController(MediaController(this))
        videoView.setOnPreparedListener { videoView.start() }
        videoView.setOnCompletionListener { finish() }

        val section = intent.getStringExtra("extra_section_id")?.let { FlipboardManager.instance.currentUser.findSection(it) }
        val item = intent.getStringExtra("extra_item_id")?.let { section?.findItem(it) }
        if (section == null || item == null) {
            videoView.setVideoPath(url)
            return
        }
        PrerollAdManager.subscribeToForeground()
        preroll = PrerollAdManager.tryToLoadAd(section, item).observeOnMain().subscribe({ result ->
            if (PrerollAdManager.logger.isEnabled) {
                Log.d(PrerollAdManager.logger.tag, "pre-roll ${result.reason}, ad tag ${result.imaAdTagUri}")
            }
            videoView.setVideoPath(url)
        }, { error ->
            Log.w(PrerollAdManager.logger.tag, "pre-roll step failed", error)
            videoView.setVideoPath(url)
        })
    }

    override fun onDestroy() {
        preroll?.dispose()
        if (::videoView.isInitialized) PrerollAdManager.onVideoChanged()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_VIDEO_URL = "extra_video_url"
        const val EXTRA_MIME_TYPE = "extra_mime_type"
        const val EXTRA_MORE_VIDEOS_SECTION_ID = "extra_more_videos_section_id"
        const val EXTRA_START_METHOD = "extra_start_method"

        /**
         * The player for [videoUrl] ([mimeType] when known), opened from [navFrom] in the section
         * [originSectionId] for the item [feedItemId]; [moreVideosSectionId] is the section of
         * videos that follow. [singleTop] reuses a player already on top.
         */
        @JvmStatic
        fun createIntent(
            context: Context, videoUrl: String, mimeType: String?, navFrom: String,
            originSectionId: String?, moreVideosSectionId: String?, feedItemId: String?,
            singleTop: Boolean, startMethod: String?,
        ): Intent = Intent(context, TvVideoActivity::class.java).apply {
            putExtra(EXTRA_VIDEO_URL, videoUrl)
            putExtra(EXTRA_MIME_TYPE, mimeType)
            putExtra("extra_section_id", originSectionId)
            putExtra(EXTRA_MORE_VIDEOS_SECTION_ID, moreVideosSectionId)
            putExtra("extra_item_id", feedItemId)
            putExtra(EXTRA_START_METHOD, startMethod)
            IntentExtras.putNavFrom(this, navFrom)
            if (singleTop) addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }
}
