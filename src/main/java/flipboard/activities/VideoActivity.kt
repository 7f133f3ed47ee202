package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays a video (an ad's, or an inline video made full screen) full screen: "video_url", from
 * "vast_seek_to" (ms) on, upright when "extra_is_portrait". Leaving hands back (result OK) the
 * position reached ("vast_seek_to") and the quartile flags it was given ("video_fired_imp"), so the
 * inline player goes on from there.
 */
class VideoActivity : FlipboardActivity() {
    private lateinit var videoView: VideoView

    override fun getPageName(): String = "video"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("video_url")
        if (url == null) {
            finish()
            return
        }
        requestedOrientation = if (intent.getBooleanExtra("extra_is_portrait", false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        videoView = VideoView(this)
        setContentView(FrameLayout(this).apply {
            addView(videoView, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        })
        videoView.setMediaController(MediaController(this))
        videoView.setVideoPath(url)
        videoView.setOnPreparedListener {
            videoView.seekTo(intent.getIntExtra("vast_seek_to", 0))
            videoView.start()
        }
        videoView.setOnCompletionListener { finish() }
    }

    override fun finish() {
        if (::videoView.isInitialized) {
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("vast_seek_to", videoView.currentPosition)
                .putExtra("video_fired_imp", intent.getBooleanArrayExtra("video_fired_imp")))
        }
        super.finish()
    }
}
