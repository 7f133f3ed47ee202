package ads

import flipboard.service.AppPreferences
import flipboard.util.Logger

/** What the video players and VideoLauncher share: their log channel and how YouTube videos open. */
object VideoUtil {
    /** The video channel of the log. */
    @JvmField
    val log: Logger = Logger.create("video")

    private const val PREF_YOUTUBE_MODE = "pref_key_youtube_mode"

    /** How YouTube videos open: 1 in the YouTube app, any other value in a web view (0, the default). */
    @JvmStatic
    fun getYouTubeMode(): Int = AppPreferences.getPrefs().getInt(PREF_YOUTUBE_MODE, 0)
}
