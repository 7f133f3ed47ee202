package flipboard.activities

import ads.SectionActionHandler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.MediaController
import android.widget.VideoView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.MediaItem
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.Section
import flipboard.service.fetchNew
import intents.IntentExtras
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import rxutil.observeOnMain

/**
 * The app's own video player (a feed's video file that plays natively): the video at
 * "extra_video_url" plays with the system's controls and, under it, the player list shows the
 * playing video's info, the videos that follow it in the section of more videos (else the section
 * it came from) and, at the end, that there are no more. Picking a video in the list plays it and
 * makes it the current one.
 *
 * Before the video, the pre-roll step: for an item of a section the user has, [PrerollAdManager]
 * decides whether an ad is asked for first (its [PrerollResult]: why, and the IMA ad tag when one
 * was made). The IMA SDK that would play that ad is not served here, so the video then plays.
 */
class TvVideoActivity : FlipboardActivity() {
    private lateinit var videoView: VideoView
    private lateinit var listAdapter: TvPlayerListAdapter
    private lateinit var videosSection: Section
    private var sectionLoads: Disposable? = null
    private var preroll: Disposable? = null

    /** The id of the video playing. */
    private var currentItemId: String? = null

    override fun getPageName(): String = "video_player"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_VIDEO_URL)
        if (url == null) {
            finish()
            return
        }
        setContentView(R.layout.tv_player)
        videoView = findViewById(R.id.tv_player_video)
        videoView.setMediaController(MediaController(this))
        videoView.setOnPreparedListener { videoView.start() }
        playAfterPreroll(url)
        currentItemId = intent.getStringExtra("extra_item_id")

        val sectionId = intent.getStringExtra(EXTRA_MORE_VIDEOS_SECTION_ID) ?: intent.getStringExtra("extra_section_id")
        // Without a section to follow on from, the list has only the end notice (a local section
        // of its own, which is never fetched).
        val section = sectionId?.let { FlipboardManager.instance.currentUser.getSectionById(it) }
            ?: Section("synthetic/tv_player", null, null, "flipboard", null, false)
        videosSection = section
        val list = findViewById<RecyclerView>(R.id.tv_player_list)
        list.layoutManager = LinearLayoutManager(this)
        listAdapter = TvPlayerListAdapter(SectionActionHandler(this, null, section, null, null, null, null, NAV_FROM, null)) { pick(it) }
        list.adapter = listAdapter
        showList()
        sectionLoads = section.stateEvents.toObservable()
            .filter { it is Section.SectionLoadState.LoadFinished }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showList() }
        fetchNew(section, false, false)
    }

    /** A player reused on top ([createIntent]'s singleTop) plays the new intent's video. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val url = intent.getStringExtra(EXTRA_VIDEO_URL) ?: return
        setIntent(intent)
        currentItemId = intent.getStringExtra("extra_item_id")
        preroll?.dispose()
        playAfterPreroll(url)
        showList()
    }

    override fun onDestroy() {
        sectionLoads?.dispose()
        preroll?.dispose()
        if (::videoView.isInitialized) PrerollAdManager.onVideoChanged()
        super.onDestroy()
    }

    private fun playAfterPreroll(url: String) {
        val section = intent.getStringExtra("extra_section_id")?.let { FlipboardManager.instance.currentUser.findSection(it) }
        val item = intent.getStringExtra("extra_item_id")?.let { section?.findItem(it) }
        if (section == null || item == null) {
            play(url)
            return
        }
        PrerollAdManager.subscribeToForeground()
        preroll = PrerollAdManager.tryToLoadAd(section, item).observeOnMain().subscribe({ result ->
            if (PrerollAdManager.logger.isEnabled) {
                Log.d(PrerollAdManager.logger.tag, "pre-roll ${result.reason}, ad tag ${result.imaAdTagUri}")
            }
            play(url)
        }, { error ->
            Log.w(PrerollAdManager.logger.tag, "pre-roll step failed", error)
            play(url)
        })
    }

    private fun play(url: String) {
        videoView.setVideoPath(url)
    }

    /** The section's videos in feed order. */
    private fun videos(): List<MediaItem<FeedItem>> {
        val section = videosSection
        val items = synchronized(section.items) { section.items.toList() }
        return items.mapNotNull { it.toValidItem() as? MediaItem<FeedItem> }
    }

    /** Lists the current video and those after it in the section (all of them when it is not there). */
    private fun showList() {
        val videos = videos()
        val index = videos.indexOfFirst { it.id == currentItemId }
        val current = videos.getOrNull(index)
        // A video that is not among the section's is followed by all of them.
        val next = videos.drop(index + 1)
        listAdapter.show(current, getString(R.string.tv_player_up_next), next)
    }

    /** Plays [video] and makes it the current one. */
    private fun pick(video: MediaItem<FeedItem>) {
        val url = video.legacyItem.videoUrl ?: return
        currentItemId = video.id
        play(url)
        showList()
    }

    companion object {
        const val EXTRA_VIDEO_URL = "extra_video_url"
        private const val NAV_FROM = "tv_player"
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
