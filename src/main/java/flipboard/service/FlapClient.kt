package flipboard.service

import dialogs.ErrorDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.NetworkService
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import lifecycle.LifecycleBinder
import pb.l_2
import pb.s_2
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import usage.UsageEventFactory
import java.io.IOException
import flipboard.json.JsonParser
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.FeedItemStream
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.flapresponse.SectionSearchResponse
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's client of its content server: [service] is the server's API ([FlipboardApi]) on the
 * app's base HTTP client, its JSON read by the app's [JsonParser]. The server's address comes from
 * [FlapSettings] and is read once, when the API is first used.
 */
class FlapClient(private val networkService: NetworkService) {

    val service: FlipboardApi by lazy { buildService() }

    /** The API, under the user service's name for it. */
    fun getApiService(): FlipboardApi = service

    /** The app's version name as installed (what the server and crash reports are told). */
    val appVersion: String
        get() {
            val context = FlipboardManager.instance.appContext
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }

    /** The HTTP client the API calls go through (the current user's ids on each request). */
    fun getHttpClient(): Rd.z_2 = identityClient

    private val identityClient: Rd.z_2 by lazy {
        Rd.z_2(networkService.getClient().newBuilder().addInterceptor(identityInterceptor))
    }
    /** The API's board calls. */
    val boardClient: BoardClient by lazy { BoardClient(service) }

    /** The boards of [section] (its board id's), with the topic each is built on. */
    fun getBoardsForSection(section: Section): l_2<BoardsResponse> = service.getBoardsByIds(section.boardId)

    /** All the user's boards. */
    fun getBoards(): l_2<BoardsResponse> = service.getBoards()

    /**
     * All the user's boards, each also stored as a section of the user's (its root topic in its
     * meta; a board on no topic gets [Section.NO_ROOT_TOPIC]). A board without a remote id or a
     * board id is reported and skipped, never saved.
     */
    fun fetchBoards(): l_2<BoardsResponse> =
        service.getBoards().E {
            for (result in it.results) {
                if (result.remoteid.isEmpty() || result.boardId.isNullOrEmpty()) {
                    ads.CrashReporter.logNonFatal(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonParser.toJson(result))
                } else {
                    val board = FlipboardManager.instance.currentUser.getSectionById(
                        result.remoteid, result.feedType, result.title, result.service, null, false)
                    board.meta.rootTopic = result.rootTopic?.remoteid ?: Section.NO_ROOT_TOPIC
                    board.save()
                }
            }
        }

    /** Searches sections for [query], by category, at most [count] results in each. */
    fun searchSectionsAggregate(query: String, count: Int): l_2<List<SearchResultCategory>> =
        service.searchSectionsAggregate(query, count).e0 { it.stream }

    /** Searches sections for [query] in the one category [category] (e.g. "topic"). */
    fun searchSections(query: String, category: String): l_2<SectionSearchResponse> =
        service.searchSections(query, category).e0 { result ->
            result.stream.firstOrNull { it.category == category } ?: SectionSearchResponse()
        }

    /**
     * What the server recommends the user follow next in For You: at most [topicCount] topics and
     * [magazineCount] magazines (the limits go inside the section id).
     */
    fun getForYouRecommendations(topicCount: Int, magazineCount: Int): l_2<FeedItemStream> =
        service.updateFeedNoStream(
            "auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount:topicMoreFollow.limit=$topicCount"
        )

    /** The API's community calls (joining and leaving groups), under the name callers use. */
    val communityService: FlipboardApi get() = service

    /**
     * The community groups the current user belongs to; a user with no account belongs to none
     * (no call is made).
     */
    val communities: l_2<List<Magazine>>
        get() {
            val user = FlipboardManager.instance.currentUser
            return if (user.isLoggedIn) {
                service.getCommunityMembers(user.uid).subscribeOnIo().e0 { it.communities ?: emptyList() }
            } else {
                l_2.d0(emptyList())
            }
        }

    /**
     * The current user on each request: the "userid" query (unless the call set one) and the
     * "{uid}" path segment, plus this install's ids (udid, tuuid) and the run's job id.
     */
    private val identityInterceptor = Interceptor { chain ->
        val manager = FlipboardManager.instance
        val original = chain.request().url
        val userid = original.queryParameter("userid") ?: manager.getCurrentUser().uid ?: "0"
        val url = original.newBuilder().apply {
            if (original.queryParameter("userid") == null) addQueryParameter("userid", userid)
            addQueryParameter("udid", manager.getUdid())
            addQueryParameter("tuuid", manager.getTuuid())
            addQueryParameter("jobid", networkService.getJobId())
            val uidIndex = original.pathSegments.indexOf("{uid}")
            if (uidIndex >= 0) setPathSegment(uidIndex, userid)
        }.build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }

    /**
     * The short link of the section [sectionId] (made by the server, for sharing it or inviting
     * contributors to it when [invite]): emits (short id, permalink) on the main thread, bound to
     * [activity]'s life. A refusal or failure shows the share error dialog and ends the stream in
     * the error.
     */
    fun shortenSection2(
        activity: FlipboardActivity, sectionId: String, title: String?,
        imageUrl: String?, invite: Boolean, rootTopicId: String?,
    ): l_2<Pair<String, String>> =
        service.shortenSection(sectionId, title, imageUrl, if (invite) "inviteToContribute" else null, rootTopicId)
            .subscribeOnIo()
            .e0 { if (it.success) Pair(it.result, it.getPermalink()) else throw RuntimeException(it.errormessage) }
            .observeOnMain()
            .C {
                val dialog = ErrorDialogBuilder()
                dialog.setMessage(R.string.share_error_generic)
                dialog.setPositiveButton(R.string.ok_button)
                dialog.show(activity.supportFragmentManager, "error")
            }
            .h { LifecycleBinder.bind(it, activity) }

    /**
     * Likes ([shouldLike]) or unlikes [contentItem] (its social id [flipboardSocialId]) on
     * [service]'s side: the item shows the change at once; once the server took it, the like is
     * logged (with [navFrom], and as promoted when it is) and a like fires the ad's like metric.
     * A refusal or failure takes the change back on the item.
     */
    fun setItemLiked(
        contentItem: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean,
        service: String?, navFrom: String, isNavFromItemPromoted: Boolean,
    ): l_2<FlapObjectResult<Any>> {
        contentItem.setLikedOnService(service, shouldLike)
        val api = this.service
        return (if (shouldLike) api.likeItem(flipboardSocialId) else api.unlikeItem(flipboardSocialId))
            .subscribeOnIo()
            .E { response ->
                // Both the success flag and code 200 are needed; anything else is a failure.
                if (!(response.success && response.code == 200)) throw IOException(response.errormessage)
                val event = UsageEventFactory.create(
                    UsageEvent.EventCategory.item,
                    if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section, contentItem, contentItem.service,
                )
                if (contentItem.isSection) event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                if (isNavFromItemPromoted || contentItem.isPromoted) event.set(UsageEvent.CommonEventData.promoted, true)
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit(true)
                val metricValues = contentItem.getAdMetricValues()
                if (shouldLike && metricValues != null) {
                    AdMetricsReporter.trackMetric(metricValues.like, contentItem.flintAd, true, false)
                }
            }
            .C { contentItem.setLikedOnService(service, !shouldLike) }
    }

    /** The outcome of a call made for a screen: [notifySuccess] with its result, else [notifyFailure] with why. */
    interface Callback<T> {
        fun notifySuccess(result: T)
        fun notifyFailure(message: String)
    }

    /** The API's link calls (short links to sections and stories), under the name sharing uses. */
    fun getLinkService(): FlipboardApi = service

    /** The content server's social calls (comments, replies, likes), as the screens name them. */
    fun getSocialService(): FlipboardApi = service

    /**
     * The short link of [url] (for the item [itemId], when given), off the main thread, given up
     * after 10 s (logged): on success it is also stored in [args] (the share's extras), when given.
     * The result arrives on the main thread, bound to [activity]'s life.
     */
    fun shortenUrl(activity: FlipboardActivity, args: android.os.Bundle?, url: String, itemId: String?): l_2<ShortenURLResponse> =
        service.shortenUrl(url, itemId).subscribeOnIo().F0(10, java.util.concurrent.TimeUnit.SECONDS)
            .C { if (it is java.util.concurrent.TimeoutException) ads.CrashReporter.logNonFatal(it) }
            .E { if (it.success) args?.putString("flipboard.extra.reference.link", it.result) }
            .observeOnMain()
            .h { LifecycleBinder.bind(it, activity) }

    /**
     * The two short links of a story at [url]: straight to the story (without the item id) and to
     * its preview in the app (with [itemId]).
     */
    fun shortenArticle(activity: FlipboardActivity, args: android.os.Bundle?, url: String, itemId: String?): l_2<ShortenURLMultipleLinkResponse> =
        l_2.Q0(shortenUrl(activity, null, url, null), shortenUrl(activity, args, url, itemId)) { direct, preview ->
            ShortenURLMultipleLinkResponse(direct.result, preview.result)
        }

    /**
     * The server's static file [fileName], off the main thread; a stored [storedETag] or
     * [storedLastModified] makes the fetch conditional (a 304 then). A response without the
     * server's headers did not come from the server (a login screen of the network took it): an
     * error, never cached.
     */
    fun fetchFile(fileName: String, storedETag: String?, storedLastModified: String?): l_2<retrofit2.Response<okhttp3.ResponseBody>> =
        l_2.d0(service.getStaticFile(fileName, storedETag, storedLastModified, null, null)).subscribeOnIo().e0 {
            it.execute()
        }.E {
            if (!it.headers().names().contains("X-Flipboard-Server") && !it.headers().names().contains("x-amz-meta-flipboard")) {
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
        }

    private fun buildService(): FlipboardApi {
        // Retrofit rejects a base URL without a trailing slash, so one is added when missing.
        val baseUrl = FlapSettings.flapBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
        return Retrofit.Builder()
            .addCallAdapterFactory(ke.h_2.d())
            .client(networkService.getClient().newBuilder().addInterceptor(identityInterceptor).build())
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(JsonParser.gson()))
            .build()
            .create(FlipboardApi::class.java)
    }

    /**
     * The commentary (comments, likes, shares) of [items] and of their cross-posts, by social id:
     * each item that gets some takes it as its new commentary; emits the threads that came (those
     * with commentary), none without a request when no item has a social id.
     */
    fun fetchCommentary(vararg items: FeedItem): s_2<List<CommentaryResult.Item<FeedItem>>> {
        val feedItemBySocialId = LinkedHashMap<String, FeedItem>()
        for (item in items) {
            // A cross-post's commentary is asked for too, so it can be matched to it.
            item.socialActivityId?.let { feedItemBySocialId[it] = item }
            for (crossPost in item.crossPosts.orEmpty()) {
                crossPost.socialActivityId?.let { feedItemBySocialId[it] = crossPost }
            }
        }
        if (feedItemBySocialId.isEmpty()) {
            return s_2.h(emptyList())
        }
        return s_2.wrap(
            service.getCommentary(feedItemBySocialId.keys.toList(), true)
                .subscribeOnIo()
                .filter { !it.items.isNullOrEmpty() }
                .concatMapIterable { it.items }
                .doOnNext { thread -> feedItemBySocialId[thread.id]?.setNewCommentary(thread, true) }
                .toList()
        )
    }

    /**
     * Reports the comment [commentId] (by [commentAuthorId]) on [item] as [type] ("offensive",
     * "nsfw", "objectionable"), under the section the item names for reports, else [section].
     */
    fun flagComment2(section: Section, item: FeedItem, commentId: String?, commentAuthorId: String?, type: String): l_2<FlipboardBaseResponse> {
        val sectionId = item.getSectionIdToReportWhenFlagged() ?: section.remoteId
        return service.flagItem(item.socialActivityId, sectionId, item.sourceURL, type, commentId, commentAuthorId).subscribeOnIo()
    }

    /**
     * Blocks [userIds] on [serviceId]'s side; once the server took it, the current user keeps them
     * as blocked (their comments are left out).
     */
    fun blockUsers(userIds: List<String?>, serviceId: String): l_2<FlapObjectResult<*>> =
        service.blockUsers(userIds, serviceId).E { response ->
            if (response.success) {
                val user = FlipboardManager.instance.currentUser
                userIds.filterNotNull().forEach { user.setUserBlocked(it, true) }
            }
        }
}
