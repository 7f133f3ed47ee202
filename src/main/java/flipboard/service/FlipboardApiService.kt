/*
 * Builds the OkHttp clients and the Retrofit API for the Flipboard server, and wraps its endpoints
 * in reactive calls. The clients start from the network service's client, with two interceptors
 * put in front. The header interceptor runs first and adds version, device, locale and app query
 * parameters and a User-Agent. The session interceptor then adds user, job and device ids. The API
 * client can also get a last interceptor that checks each response for a user reset. Both clients
 * and the API are built lazily on first use and then reused. Public methods run their calls via
 * subscribeOnIo and post-process the results in lambdas: filtering, saving sections and boards,
 * writing into bundles, or reverting local state on error.
 */
package flipboard.service

import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.functions.Consumer
import usage.UsageEventFactory
import flipboard.core.R
import app.settings.InternalToolsFragment
import dialogs.ErrorDialogBuilder
import flipboard.experiments.Experiments
import utils.StringFormat
import flipboard.extensions.encode
import flipboard.extensions.isNotNullOrEmpty
import rxutil.observeOnIo
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import flipboard.extensions.userAgentParts
import flipboard.json.JsonArrays
import flipboard.json.JsonParser
import app.di.LocaleOverride
import flipboard.model.AdMetricValues
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.rx.IterableToObservable
import flipboard.toolbox.usage.UsageEvent
import ads.CrashReporter
import flipboard.util.UserAgents
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import pb.l_2
import pb.s_2
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.collections.List
import kotlin.text.Charsets
import kotlin.lazy
import lifecycle.LifecycleBinder

/**
 * Use this class to access global retrofit interface.
 */
@Suppress("TooManyFunctions")
class FlipboardApiService {
    /**
     * Each of these three values is computed once per instance, on first read, and reused by every
     * request that passes through the header interceptor.
     */
    val deviceHeader: String by lazy { buildDeviceHeader() }
    val manufacturerModel: String by lazy { buildManufacturerModel() }
    val versionName: String by lazy { buildVersionName() }

    private val headerInterceptor = Interceptor { chain ->
        val originalHttpUrl = chain.request().url
        val manager = FlipboardManager.instance
        // The app parameter is "briefingplus" when the manager reports the Boxer app, otherwise
        // "flipboard".
        val appInstance = manager.isBoxerApp.let { if (it) "briefingplus" else "flipboard" }

        // Provide common query parameters.
        val url = originalHttpUrl.newBuilder().apply {
            addQueryParameter("ver", versionName)
            addQueryParameter("device", deviceHeader)
            // The locale and lang parameters are added only when the request does not already
            // carry them, so an explicit value from the caller wins. The other parameters are
            // appended unconditionally.
            if (originalHttpUrl.queryParameter("locale") == null) {
                addQueryParameter("locale", LocaleOverride.getCurrentLocale())
            }
            if (originalHttpUrl.queryParameter("lang") == null) {
                addQueryParameter("lang", Locale.getDefault().language)
            }
            addQueryParameter("locale_cg", CountryGroup.current())
            // The density is formatted with one decimal place, so a density of 3.0 is sent as
            // screensize=3.0.
            addQueryParameter("screensize", StringFormat.format("%.1f", manager.getDensity()))
            addQueryParameter("app", appInstance)
            if (Experiments.isNglEnabled()) {
                addQueryParameter("variant", "ngl")
            }
        }.build()

        // Provide common headers.
        val requestBuilder = chain.request().newBuilder().url(url)
        // The User-Agent is replaced only when a version can be taken from the manager's user
        // agent. Otherwise the request keeps whatever User-Agent it already had.
        val flipboardVersion = userAgentParts(manager.getUserAgent()).first
        if (flipboardVersion != null) {
            val userAgent = UserAgents.formatFlipboardAndroidUserAgent(flipboardVersion)
            requestBuilder.header("User-Agent", userAgent)
        }

        chain.proceed(requestBuilder.build())
    }

    private val identityInterceptor = SessionHeaderInterceptor()

    private val resetUserInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        // peekBody copies at most 5000 bytes without consuming the real body, so the caller still
        // receives the full response after the reset check.
        if (response.body != null) {
            try {
                // Only the first 5000 bytes are parsed, so the reset flag must appear within that
                // prefix to be seen.
                val responseBody = response.peekBody(5000)
                handleUserReset(responseBody)
            } catch (e: Exception) {
                // A response that can't be inspected is passed on unchanged.
            }
        }
        // The original response is always returned, whether or not a reset was detected or parsing
        // failed.
        response
    }

    /**
     * This client gets the header and session interceptors but never the reset-user interceptor;
     * only the client built in buildApiService can have that.
     */
    private val httpClient by lazy { buildHttpClient() }

    private fun buildManufacturerModel() = StringFormat.format("%s-%s", Build.MANUFACTURER, Build.MODEL)

    private fun buildVersionName() = FlipboardManager.instance.run {
        // The installed version is cut at its first space, so "4.3.1 beta" with build 1234 becomes
        // "4.3.1.1234". With no space, or a space at index 0, the whole string is kept.
        val installedVersion = getInstalledVersion().let { it.substring(0, it.indexOf(' ').takeIf { it > 0 } ?: it.length) }
        val buildNumber = getBuildNumber()
        "$installedVersion.$buildNumber"
    }

    private fun buildDeviceHeader(): String {
        val contentPackage = FlipboardManager.instance.appContext.packageName
        // Format is package-manufacturer-model-SDK level, with the fields joined by hyphens.
        return StringFormat.format("%s-%s-%s-%s", contentPackage, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
    }

    private fun newApiBuilder(client: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder().apply {
            addCallAdapterFactory(ke.h_2.d())
            client(client)
            // Retrofit requires a base URL ending in '/', so one is appended when missing. For
            // example, ".../v1" becomes ".../v1/".
            val baseUrl = FlapSettings.flapBaseUrl().let { if (it.endsWith("/")) it else "$it/" }
            baseUrl(baseUrl)
            addConverterFactory(GsonConverterFactory.create(JsonParser.gson()))
        }
    }

    fun getHttpClient(): OkHttpClient = httpClient

    private val apiService by lazy { buildApiService() }
    fun getApiService(): FlipboardApi = apiService

    private fun buildHttpClient(): OkHttpClient {
        return FlipboardManager.instance.getNetworkService().getClient().newBuilder().apply {
            interceptors().let {
                // Both interceptors are inserted at index 0, so the one inserted last runs first.
                // The resulting order is header interceptor, then session interceptor, then the
                // network service's own interceptors.
                it.add(0, identityInterceptor)
                it.add(0, headerInterceptor)
            }
        }.build()
    }

    private fun handleUserReset(responseBody: ResponseBody) {
        val resultIterator = responseBody.source().run {
            // The peeked body is read as a JSON stream with the reset type token, so only as much
            // as is needed is parsed.
            JsonParser.fromJsonStreamingGson(this, ResetUserTypeToken())
        }

        // Only the first element of the stream is examined. When it reports a user reset, the
        // manager's onUserReset is triggered.
        if (resultIterator.hasNext() && (resultIterator.next() as UserResetResult).isUserReset()) {
            FlipboardManager.instance.onUserReset()
        }
        resultIterator.close()
    }

    private fun buildApiService(): FlipboardApi {
        val client = FlipboardManager.instance.getNetworkService().getClient().newBuilder().apply {
            interceptors().let {
                it.add(0, identityInterceptor)
                it.add(0, headerInterceptor)

                // The setting is read only once, when the lazy API is first built. Changing it
                // later does not affect the already-created client. The reset interceptor is
                // appended after all other interceptors.
                if (AppSettings.current().enableResetUserInterceptor) {
                    it.add(resetUserInterceptor)
                }
            }
        }.build()
        return newApiBuilder(client).build().create(FlipboardApi::class.java)
    }

    /**
     * Search for section categories (topics/magazines) that match the input query text.
     */
    fun searchSectionCategories(searchQuery: String, resultCount: Int): l_2<List<SearchResultCategory>> {
        // The lambda keeps only aggregate entries whose category is topic or magazine and drops
        // all other categories.
        return getApiService().searchSectionsAggregate(searchQuery, resultCount).subscribeOnIo().e0 {
            // Only include topic and magazine results.
                    it.stream.filter {
                        it.category == SearchResultItem.FEED_TYPE_TOPIC ||
                        it.category == SearchResultItem.FEED_TYPE_MAGAZINE
                    }
                }
    }

    fun updateUserState(newState: UserState): l_2<UserState> =
            l_2.d0(newState).observeOnIo().O { state ->
                val contentType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                // The body is form-encoded: "data=" followed by the encoded JSON of the state
                // data. It is sent together with the user id and the state's revision.
                val dataString = "data=" + JsonParser.toJson(state.state.data).encode()
                val requestBody = QueryRequestBody(dataString.toByteArray(Charsets.UTF_8).toRequestBody(contentType))
                getApiService().putUserState(state.userid, state.getRevision(), requestBody).w0(Lb.a_2.b())
            }

    /**
     * Search Flipboard for items that match a query.
     */
    fun fullSearchItems(searchQuery: String): s_2<List<SearchResultItem>> =
        getApiService().searchSectionsRaw(searchQuery).subscribeOnIo().e0 {
                    // The raw body is parsed as a stream of SearchResultItem objects and read
                    // fully into a list before filtering.
                    val jsonIterator = JsonParser.fromJsonStreaming(it.source(), SearchResultItem::class.java)
                    JsonArrays.readAll(jsonIterator)
                }
                .O(IterableToObservable())
                .L {
                    // Items survive only if both categoryList and categoryTitle are non-blank.
                    !it.categoryList.isNullOrBlank() && !it.categoryTitle.isNullOrBlank()
                }.L0()

    /**
     * A missing stream yields an empty list. Otherwise only categories that have search result
     * items are kept.
     */
    fun searchCategories(searchQuery: String) = getApiService().searchSectionsAggregate(searchQuery, null).subscribeOnIo().e0 { it.stream?.filter { it.searchResultItems.isNotNullOrEmpty() } ?: emptyList() }

    fun searchSectionsByType(searchQuery: String, searchType: String) = getApiService().searchSectionsMedium(searchQuery, searchType).subscribeOnIo().e0 {
            // The body is streamed as SectionSearchResponse objects. Responses with a null or
            // empty searchResultItems list are dropped afterwards.
            val jsonIterator = JsonParser.fromJsonStreaming(it.source(), SectionSearchResponse::class.java)
            val responses: List<SectionSearchResponse> = JsonArrays.readAll(jsonIterator)
            responses
        }
                .O(IterableToObservable())
                .L { !it.searchResultItems.isNullOrEmpty() }

    /**
     * Same filtering as searchCategories, but against the searchSections endpoint with an explicit
     * search type.
     */
    fun seeMoreSearchCategories(searchQuery: String, searchType: String) =
            getApiService().searchSections(searchQuery, searchType).subscribeOnIo().e0 { it.stream?.filter { !it.searchResultItems.isNullOrEmpty() } ?: emptyList() }

    /**
     * The "inviteToContribute" marker is sent only when invite is true. An unsuccessful response
     * is turned into a RuntimeException carrying the server's error message, and the result pairs
     * the returned result with its permalink.
     */
    fun shortenSection2(activity: FlipboardActivity, sectionId: String, title: String?,
                        imageUrl: String?, invite: Boolean, rootTopicId: String?): l_2<Pair<String, String>> =
            getApiService().shortenSection(sectionId, title, imageUrl, if (invite) "inviteToContribute" else null, rootTopicId)
                    .subscribeOnIo().e0 { if (it.success) { Pair(it.result,  it.getPermalink()) } else throw RuntimeException(it.errormessage) }
                    .observeOnMain()
                    .C {
                        // On any error, a generic share error dialog with an OK button is shown on
                        // the given activity.
                        val dialog = ErrorDialogBuilder()
                        dialog.setMessage(R.string.share_error_generic)
                        dialog.setPositiveButton(R.string.ok_button)
                        dialog.show(activity.supportFragmentManager, "error")
                    }
                    .h { LifecycleBinder.bind(it, activity) }

    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): l_2<ShortenURLResponse> =
        getApiService().shortenUrl(url, itemId).subscribeOnIo().F0(10, TimeUnit.SECONDS)
                .C {
                    // Only TimeoutException is reported as a non-fatal crash. Other errors are not
                    // logged here.
                    if (it is TimeoutException) {
                        CrashReporter.logNonFatal(it)
                    }
                }.E {
                    if (it.success) {
                        // The bundle is locked while writing because shortenUrlPair runs two of
                        // these calls that write the same key into the same bundle. The write that
                        // finishes last is the value left behind.
                        args?.let { bundle -> synchronized(bundle) { bundle.putString("flipboard.extra.reference.link", it.result) } }
                    }
                }.observeOnMain().h { LifecycleBinder.bind(it, activity) }

    fun shortenUrlPair(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): l_2<ShortenURLMultipleLinkResponse> {
        // The first call omits the item id and the second passes it. LinkPairCombiner stores their
        // results in that order.
        return l_2.Q0(shortenUrl(activity, args, url, null), shortenUrl(activity, args, url, itemId),
                LinkPairCombiner.INSTANCE)
    }

    /**
     * The liked state is changed locally before the request is sent. The error lambda sets it back
     * to !shouldLike, so a failed request restores the previous state.
     */
    fun setItemLiked(contentItem: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, service: String?, navFrom: String, isNavFromItemPromoted: Boolean) =
            contentItem.setLikedOnService(service, shouldLike).let {
                val api = getApiService()
                (if (shouldLike) api.likeItem(flipboardSocialId) else api.unlikeItem(flipboardSocialId)).subscribeOnIo()
            }.E(LikeResultConsumer(shouldLike, section, contentItem, isNavFromItemPromoted, navFrom)).C { contentItem.setLikedOnService(service, !shouldLike) }

    fun fetchFile(fileName: String, storedETag: String?, storedLastModified: String?): l_2<retrofit2.Response<ResponseBody>> =
        l_2.d0(getApiService().getStaticFile(fileName, storedETag, storedLastModified, null, null)).subscribeOnIo().e0 {
                    it.execute()
                }.E {
                    // A response carrying neither the X-Flipboard-Server nor the
                    // x-amz-meta-flipboard header is rejected by throwing.
                    if (!it.headers().names().contains("X-Flipboard-Server") && !it.headers().names().contains("x-amz-meta-flipboard")) {
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }
                }

    fun flagComment2(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): l_2<FlipboardBaseResponse> {
        // The item's own report section id is preferred; the section's remoteId is used only when
        // that is null.
        val sectionId = item.getSectionIdToReportWhenFlagged() ?: section.remoteId
        return getApiService().flagItem(item.socialActivityId, sectionId, item.sourceURL.let { if (it != null) item.sourceURL else null }, type, commentId, commentAuthorId).subscribeOnIo()
    }

    fun fetchBoards(): l_2<BoardsResponse> =
        getApiService().boards.E {
            for (result in it.results) {
                // Boards with an empty remoteid or a null or empty boardId are only logged with
                // their JSON and not saved. The remaining boards are processed independently.
                if (result.remoteid.isEmpty() || result.boardId.isNullOrEmpty()) {
                    CrashReporter.logNonFatal(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonParser.toJson(result))
                } else {
                    val board = FlipboardManager.instance.getCurrentUser().getSectionById(
                            result.remoteid, result.feedType, result.title, result.service, null, false)
                    // When the board has no root topic, the fixed "no_root_topic-bag_board" marker
                    // is stored instead.
                    board.meta.rootTopic = result.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                    board.save()
                }
            }
        }

    fun fetchBoardsForSection(section: Section): l_2<BoardsResponse> =
        getApiService().getBoardsByIds(section.boardId).E {
            // Only the first result is used, and first() throws NoSuchElementException when
            // results is empty.
            val boardInfo = it.results.first()
            section.meta.rootTopic = boardInfo.rootTopic?.remoteid ?: "no_root_topic-bag_board"
            section.save()
        }

    fun fetchCommunityMagazines(): l_2<List<Magazine>> =
        FlipboardManager.instance.run {
            val currentUser = getCurrentUser()
            // A logged-out user gets an empty list without any network call. A null communities
            // field also yields an empty list. This uses the user service's API rather than this
            // class's.
            if (!currentUser.isLoggedOut()) {
                getUserService().getApiService().getCommunityMembers(currentUser.userid).subscribeOnIo()
                        .e0 { it.communities ?: emptyList() }
            } else {
                l_2.d0(emptyList<Magazine>())
            }
        }

    fun fetchUserComms(userCommsId: String): l_2<UserCommsItem> =
            getApiService().getEduUsersById(userCommsId).subscribeOnIo()
                    .e0 {
                        // Invalid entries are dropped first. If no remaining entry has the
                        // requested id, first throws NoSuchElementException, which the error
                        // lambda below logs as non-fatal.
                        it.getResults().filter { it.isValid() }
                                .first { it.getId() == userCommsId }
                    }
                    .C {
                        CrashReporter.logNonFatal(it)
                    }

    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): l_2<FeedItemStream> {
        // Both counts are embedded into the feed path. For example, topicCount 5 and magazineCount
        // 3 give "...magazineMoreFollow.limit=3:topicMoreFollow.limit=5".
        return getApiService().updateFeedNoStream("auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=$magazineCount:topicMoreFollow.limit=$topicCount")
    }

    fun lengthenUrl(url: String): l_2<LengthenURLResponse> {
        // Same pattern as shortenUrl: only TimeoutException is logged as non-fatal.
        return getApiService().lengthenUrl(url).subscribeOnIo().F0(10, TimeUnit.SECONDS).C {
            if (it is TimeoutException) {
                CrashReporter.logNonFatal(it)
            }
        }
    }

    fun fetchCommentary(vararg items: FeedItem): s_2<List<CommentaryResult.Item<FeedItem>>> {
        // With no items, an empty list is returned without a network call.
        if (items.isEmpty()) {
            return s_2.h(emptyList())
        }
        // The map sends each commentary result back to the item or cross-post it came from. Items
        // without a socialActivityId are skipped. A repeated id keeps the last item in the map but
        // appears twice in itemIds.
        val feedItemBySocialId = ArrayMap<String, FeedItem>()
        val itemIds = ArrayList<String>()
        for (item in items) {
            item.socialActivityId?.let {
                feedItemBySocialId[it] = item
                itemIds += it
            }
            for (crossPost in item.crossPosts ?: emptyList<FeedItem>()) {
                crossPost.socialActivityId?.let {
                    feedItemBySocialId[it] = crossPost
                    itemIds += it
                }
            }
        }
        return getApiService().getCommentary(itemIds, true)
                .subscribeOnIo().L { !it.items.isNullOrEmpty() }.O { l_2.W(it.items) }.E {
                    val feedItem = feedItemBySocialId[it.id]
                    if (feedItem != null) {
                        feedItem.setNewCommentary(it, true)
                    }
                }.L0()
    }

    /**
     * A single shared instance is exposed through INSTANCE because the constructor is private.
     */
    private class LinkPairCombiner private constructor() : sb.b_2<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> {
        /**
         * The first argument's result becomes the first link and the second's the second, matching
         * the call order in shortenUrlPair.
         */
        override fun a(t1: ShortenURLResponse, t2: ShortenURLResponse): ShortenURLMultipleLinkResponse {
            return ShortenURLMultipleLinkResponse(t1.result, t2.result)
        }

        companion object {
            val INSTANCE = LinkPairCombiner()
        }
    }

    private class LikeResultConsumer constructor(private val shouldLike: Boolean, private val section: Section,
                                                 private val contentItem: FeedItem, private val isNavFromItemPromoted: Boolean,
                                                  private val navFrom: String) : Consumer<FlapObjectResult<Any>> {

        override fun accept(response: FlapObjectResult<Any>) {
            // Both success and HTTP code 200 are required. Any other response becomes an
            // IOException with the server's error message.
            if (response.success && response.code == 200) {
                val event = UsageEventFactory.create(UsageEvent.EventCategory.item, if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                        section, contentItem, contentItem.service)
                if (contentItem.isSection) {
                    // For items that are sections, the section's remoteid is recorded as the event
                    // method.
                    event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                // The event is marked promoted if either the navigation source or the item itself
                // is promoted.
                if (isNavFromItemPromoted || contentItem.isPromoted) {
                    event.set(UsageEvent.CommonEventData.promoted, true)
                }
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit(true)
                val metricValues: AdMetricValues? = contentItem.getAdMetricValues()
                // Ad like metrics are tracked only on a like, never on an unlike, and only when
                // the item has ad metric values.
                if (shouldLike && metricValues != null) {
                    AdMetricsReporter.trackMetric(metricValues.getLike(), contentItem.flintAd, true, false)
                }
                FlipboardManager.instance.getCurrentUser().onLikeChanged(shouldLike)
            } else {
                throw IOException(response.errormessage)
            }
        }
    }

    class SessionHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val originalHttpUrl = chain.request().url
            val manager = FlipboardManager.instance
            // The job id is read once per request and used both in the jobid parameter and in the
            // tracing header.
            val jobId = manager.getNetworkService().getJobId()

            // Append 'userid', 'jobid', 'udid' and 'tuuid' query parameters to each request.
            val url = originalHttpUrl.newBuilder().apply {
                val newUserId = manager.getCurrentUser().userid
                // An existing userid parameter is kept; the current user's id is added only when
                // none is present. The jobid, udid and tuuid parameters are always appended.
                originalHttpUrl.queryParameter("userid").let {
                    if (it == null) {
                        addQueryParameter("userid", newUserId)
                    }
                }
                addQueryParameter("jobid", jobId)
                addQueryParameter("udid", manager.getUdid())
                addQueryParameter("tuuid", manager.getTuuid())
                // Replace the {uid} path segment with the user id.
                if (originalHttpUrl.pathSegments.indexOf("{uid}") > 0) {
                    val userId = originalHttpUrl.queryParameter("userid").let {
                        if (it == null) {
                            newUserId
                        } else {
                            it
                        }
                    }
                    val uIdPathIndex = originalHttpUrl.pathSegments.indexOf("{uid}")
                    setPathSegment(uIdPathIndex, userId)
                }
            }.build()

            // Provide common headers.
            val requestBuilder = chain.request().newBuilder().url(url)
            val udid = manager.getUdid()
            // The tracing header, formatted as "udid-jobId", is added only when a udid exists and
            // server tracing is forced in internal tools.
            if (udid != null && InternalToolsFragment.isServerTracingForced()) {
                requestBuilder.addHeader("jaeger-debug-id", "$udid-$jobId")
            }

            return chain.proceed(requestBuilder.build())
        }
    }
}
