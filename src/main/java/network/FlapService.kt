package network

import activity.ActivityResponse
import com.flipboard.networking.flap.data.CommentResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.response.BoardResponse
import com.flipboard.networking.flap.response.RssResponse
import com.flipboard.networking.flap.data.RecommendedFiltersResponse
import com.flipboard.networking.flap.data.SearchCategoriesResponse
import com.google.gson.JsonElement
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The content server's API as the coroutine-based screens call it (comments, mentions): each call
 * suspends and answers a [NetworkResult] (see [NetworkResultCallAdapterFactory]). The "{uid}"
 * segment is the signed-in user's id, put in by the client's auth interceptor.
 */
interface FlapService {

    /** Users whose name or handle matches [query]: the suggestions for an @-mention. */
    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun search(@Query("q") query: String, @Query("categories") categories: String): Response<ProfileSearchResult>

    /**
     * The activity on each id: comments (with replies), likes and flips. [activityType] narrows it
     * to one comment's replies; [pageKey] asks for the page after an earlier answer's.
     */
    @FormUrlEncoded
    @POST("v1/social/activity/{uid}")
    suspend fun fetchActivity(
        @Field("oid") ids: List<String>,
        @Field("activityType") activityType: String? = null,
        @Field("count") count: Int? = null,
        @Field("pageKey") pageKey: String? = null,
    ): NetworkResult<ActivityResponse>

    /** The comments on each id; with [global], those from other services too. */
    @GET("v1/social/commentary/{uid}")
    suspend fun fetchCommentary(@Query("oid") ids: List<String>, @Query("global") global: Boolean): NetworkResult<ActivityResponse>

    /** One comment, as the group of its own id. */
    @GET("v1/social/comment/{uid}")
    suspend fun fetchComment(@Query("oid") commentId: String): NetworkResult<ActivityResponse>

    @GET("v1/social/likes/{uid}")
    suspend fun fetchLikes(@Query("oid") ids: List<String>): NetworkResult<CommentaryResult>

    @GET("v1/social/flips/{uid}")
    suspend fun fetchFlips(@Query("oid") ids: List<String>): NetworkResult<CommentaryResult>

    /**
     * Posts [text] on [oid] (an item, or a comment for a reply, with [parent] its thread). Each
     * mention link is "userid:start:length". Without [force], a comment the server finds toxic is
     * refused with error code 1108.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun addComment(
        @Field("oid") oid: String,
        @Field("text") text: String,
        @Field("link") mentionLinks: List<String>,
        @Field("parent") parent: String?,
        @Query("force") force: Boolean,
    ): NetworkResult<CommentResult>

    /** Removes the user's own comment [commentId] from the thread or item [target]. */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun deleteComment(@Field("oid") commentId: String, @Field("target") target: String): NetworkResult<FlapResult>

    /** Reports comment [socialId] on [itemId] as inappropriate. */
    @FormUrlEncoded
    @POST("v1/social/flagItem/{uid}")
    suspend fun reportComment(
        @Field("section") sectionId: String?,
        @Field("oid") itemId: String?,
        @Field("type") appTag: String,
        @Field("commentid") socialId: String?,
        @Field("author") authorAuthService: String?,
        @Field("reporter") userId: String,
    ): NetworkResult<FlapResult>

    /** Blocks the users of [userIds]; [feedbackScope] is where the block applies. */
    @FormUrlEncoded
    @POST("v1/social/block/{uid}")
    suspend fun block(@Field("serviceUserid") userIds: List<String>, @Field("scope") feedbackScope: String): NetworkResult<FlapResult>

    @POST("v1/social/like/{uid}")
    suspend fun like(@Query("oid") oid: String): NetworkResult<FlapResult>

    @POST("v1/social/unlike/{uid}")
    suspend fun unlike(@Query("oid") oid: String): NetworkResult<FlapResult>

    /**
     * Makes the board (custom feed) [title], [description], of the sections [sections], ordered by
     * [ranking] (a [model.BoardRanking] name), its content kept to [filter] (the filter expression).
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("ranking") ranking: String,
        @Field("addSection") sections: List<String>,
        @Field("filter") filter: JsonElement,
    ): NetworkResult<BoardResponse>

    /** The board [boardId]: its sections, ranking, filter and version. */
    @GET("v1/flipboard/boards/{uid}")
    suspend fun getBoard(@Query("boardIds") boardId: String): NetworkResult<BoardResponse>

    /**
     * Changes the board [boardId] at [version]: a null [title], [description] or [ranking] is left
     * as it is; [addSections] and [removeSections] (null: none) change its sections; [filter] is
     * its whole filter expression.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateBoard/{uid}")
    suspend fun updateBoard(
        @Field("boardId") boardId: String,
        @Field("version") version: Int,
        @Field("title") title: String?,
        @Field("description") description: String?,
        @Field("ranking") ranking: String?,
        @Field("addSection") addSections: List<String>?,
        @Field("removeSection") removeSections: List<String>?,
        @Field("filter") filter: JsonElement,
    ): NetworkResult<BoardResponse>

    /** Sections matching [query], by category (topics, magazines, profiles), at most [maxNumberOfResults] in each. */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchCategories(
        @Query("q") query: String,
        @Query("aggregate_result_count") maxNumberOfResults: Int,
    ): NetworkResult<SearchCategoriesResponse>

    /** Sections of every kind (feeds too) matching [query], at most [maxNumberOfResults] in each category. */
    @GET("v1/social/sectionSearch/{uid}?nostream=true")
    suspend fun searchItems(
        @Query("q") query: String,
        @Query("aggregate_result_count") maxNumberOfResults: Int,
    ): NetworkResult<SearchCategoriesResponse>

    /** Finds (and follows for the user's feeds) the RSS feed at [url]. */
    @FormUrlEncoded
    @POST("v1/flipboard/addRssFeed/{uid}")
    suspend fun addRssFeed(@Field("url") url: String): NetworkResult<RssResponse>

    /** Sections the server suggests filtering a feed of the topics [topicIds] by. */
    @GET("v1/flipboard/recommendedFilters/{uid}")
    suspend fun getRecommendedFilters(@Query("sections") topicIds: List<String>): NetworkResult<RecommendedFiltersResponse>

    /**
     * Whether the server can log the user in to the fediverse instance [hostName] (e.g.
     * "mastodon.social"): success is false for a host it does not know as an instance.
     */
    @GET("v1/flipboard/checkHost/{uid}")
    suspend fun checkHost(@Query("host") hostName: String): NetworkResult<FlapResult>
}
