/*
 * Decides how a video URL is played and keeps a cached set of cookie values. classify checks for
 * YouTube first, then for natively playable flipboard files, then rejects one domain, and falls
 * back to a web view. isPlayableFile compares the URL against the allowed extensions and MIME
 * types in the app config. refreshSet refetches the cookies at most once a day unless forced.
 * CookieSaver writes them, with the fetch time, to the preferences that getCachedSet and
 * refreshSet read.
 */
package ads

import Rd.B_2
import util.RxUtils
import rx.EmptyConsumer
import android.net.Uri
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import pb.l_2
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit

object VideoSources {

    enum class VideoSourceType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }

    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)

    @JvmStatic
    fun canPrefetch(): Boolean {
        val networkService = FlipboardManager.getInstance().getNetworkService()
        // Prefetching is allowed only on a network that is neither metered nor restricted.
        return !(networkService.isMeteredNetwork() || networkService.isRestrictedNetwork())
    }

    /**
     * Null until CookieSaver has stored a set.
     */
    fun getCachedSet(): Set<String>? {
        return AppPreferences.getPrefs().getStringSet("pref_key_ftv_c_set", null)
    }

    fun classify(videoUrl: String?, mimeType: String?, service: String?, h264Url: String?): VideoSourceType {
        if (videoUrl == null) {
            return VideoSourceType.INVALID
        }
        val videoUri = Uri.parse(videoUrl)
        val domain = videoUri.host
        // A YouTube service or host wins over every other rule, so even a flipboard item with an
        // h264 URL on a youtube.com host gets a YouTube type.
        val isYouTube = (service == "youtube"
                || (domain != null && domain.contains("youtube.com")))
        if (isYouTube) {
            // Mode 1 opens the YouTube app, and any other mode uses a web view.
            return if (VideoUtil.getYouTubeMode() == 1) VideoSourceType.YOUTUBE_APP else VideoSourceType.YOUTUBE_WEBVIEW
        }
        // Native playback is considered only for flipboard items. An h264 URL is enough; otherwise
        // the URL path or MIME type must be allowed.
        if (service == "flipboard") {
            if (h264Url != null) {
                return VideoSourceType.NATIVE
            }
            if (isPlayableFile(videoUri, mimeType)) {
                return VideoSourceType.NATIVE
            }
        }
        // Hosts containing this domain are rejected instead of being opened in a web view.
        if (domain != null && domain.contains("feedapp.example")) {
            return VideoSourceType.INVALID
        }
        return VideoSourceType.WEBVIEW
    }

    fun isPlayableFile(videoUri: Uri, mimeType: String?): Boolean {
        // Matches by path suffix, so /clips/a.mp4 matches if the list holds mp4. A URL with no
        // path never matches here and falls through to the MIME check.
        AppSettings.getConfig().allowedVideoFileExtensions.forEach { type ->
            if (videoUri.path?.let { it.endsWith(type) } == true) {
                return true
            }
        }
        return mimeType != null && AppSettings.getConfig().allowedVideoMimeTypes.contains(mimeType)
    }

    fun refreshSet(forceFetch: Boolean) {
        // Nothing is fetched before the user is loaded.
        if (!FlipboardManager.getInstance().getCurrentUser().isLoaded()) return
        val prefs = AppPreferences.getPrefs()
        val lastFetch = prefs.getLong("pref_key_ftv_c_last_fetch_timestamp", 0L)
        if (!forceFetch) {
            val cachedSet = getCachedSet()
            // Unless forced, a non-empty cache fetched under a day ago is kept. A cache with two
            // entries fetched 20 hours ago returns here, while an empty cache is always refetched.
            if (cachedSet != null && cachedSet.isNotEmpty() && System.currentTimeMillis() - lastFetch < ONE_DAY_MILLIS) {
                return
            }
        }
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(l_2.V { fetchCookieDomains() }))
            .E(CookieSaver)
            .b(EmptyConsumer())
    }


    /**
     * Writes the set and the fetch time in one edit, so the one-day check in refreshSet counts
     * from this save.
     */
    object CookieSaver : Consumer<Set<String>> {
        override fun accept(cookieDomains: Set<String>) {
            val prefs = AppPreferences.getPrefs()
            prefs.edit().apply {
                putStringSet("pref_key_ftv_c_set", cookieDomains)
                putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
                apply()
            }
        }
    }

    // Keeps the name=value part of every cookie the response sets for the video domain.
    private fun fetchCookieDomains(): Set<String> {
        val request = B_2.a_2().m("https://c.ms.feedapp.example/c").b()
        val cookieDomains = mutableSetOf<String>()
        // use closes the response once the headers have been read, even if reading them throws.
        FlipboardManager.getInstance().userService.getHttpClient().a(request).b().use { response ->
            response.y().m("Set-Cookie").forEach { cookie ->
                if (cookie.contains("Domain=ms.feedapp.example")) {
                    // Only the text before the first semicolon is kept, so sid=1; Path=/ becomes
                    // sid=1. Repeated values collapse into one entry of the set.
                    cookieDomains.add(cookie.split(';')[0])
                }
            }
        }
        return cookieDomains.toSet()
    }
}
