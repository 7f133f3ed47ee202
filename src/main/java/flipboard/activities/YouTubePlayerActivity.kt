/*
 * Loads the embed page for the id into a web view that fills the screen; a missing id closes the
 * screen before any view is set.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Plays a YouTube video ("youtube_video_id") in YouTube's embedded web player, full screen; the
 * screen closes with back.
 */
class YouTubePlayerActivity : FlipboardActivity() {

    override fun getPageName(): String = "youtube_player"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra("youtube_video_id")
        if (videoId == null) {
            finish()
            return
        }
        val webView = WebView(this)
        // JavaScript runs the embedded player, and dropping the user-gesture rule lets autoplay=1
        // start playback without a tap.
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webChromeClient = WebChromeClient()
        setContentView(webView)
        // Uri.encode keeps an id holding characters such as / or ? from changing the URL.
        webView.loadUrl("https://www.youtube.com/embed/${android.net.Uri.encode(videoId)}?autoplay=1")
    }
}
